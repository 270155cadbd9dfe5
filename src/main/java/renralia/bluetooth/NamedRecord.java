package renralia.bluetooth;

import javax.bluetooth.ServiceRecord;

public final class NamedRecord
{
  private String name;
  private ServiceRecord record;

  public NamedRecord(String paramString, ServiceRecord paramServiceRecord)
  {
    this.name = paramString;
    this.record = paramServiceRecord;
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
