/*
 * Pairs a peer's instance name with its service record, as stored in entriesById and passed to the
 * messenger for new peers.
 */
package renralia.bluetooth;

import javax.bluetooth.ServiceRecord;

public final class NamedRecord
{
  private String name;
  private ServiceRecord record;

  public NamedRecord(String name, ServiceRecord record)
  {
    this.name = name;
    this.record = record;
  }

  public final String getName()
  {
    return this.name;
  }

  public final ServiceRecord getRecord()
  {
    return this.record;
  }
}
