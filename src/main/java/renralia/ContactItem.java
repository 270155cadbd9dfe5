/*
 * Draws one contact row as a horizontal strip. From left to right it shows a status icon chosen
 * from the contact's flags, uin and status, with an optional overlay icon. The description fills
 * the middle. On the right sit an optional marker icon and the avatar. When enough room is left,
 * the display name follows in parentheses and scrolls sideways if it overflows. Font-based sizes
 * are static and shared by every row. setContact resets the scroll position whenever a different
 * contact is assigned, and paint reads the blink timer to alternate the icon while the contact's
 * details are loaded.
 */
package renralia;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;

import renralia.storage.Contact;
import renralia.storage.Messenger;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI row that renders a Gadu-Gadu contact entry in the list.
 */
public final class ContactItem extends ImageAnimation {

  /**
   * While null, paint draws nothing and still returns true.
   */
  Contact contact = null;
  private static int leftPad = 0;
  private static int parenWidth = 0;
  private static int fontHeight = 0;

  private ContactItem(int id, int color, int style) {
    super(-1, color, 1076363392L);
    leftPad = ChatScreen.margin;
    // These sizes are measured once and shared by every row, while leftPad is re-read from
    // ChatScreen.margin on each construction.
    if (parenWidth == 0) {
      // Three widths of 'X' in font 0; paint uses this as the minimum room needed to show the
      // bracketed name.
      parenWidth = MainCanvas.charWidth('X', 0) * 3;
    }
    if (fontHeight == 0) {
      fontHeight = MainCanvas.getFontHeight(0);
    }
    setTimer(MainCanvas.frameTimer);
  }

  /** Factory for contact rows. */
  public static final ContactItem create(Contact contact) {
    // Going through setContact, rather than assigning the field, makes a new row start with
    // scrollOffset 0 and flag 4194304 set.
    ContactItem item = new ContactItem(-1, ChatScreen.lineHeight, 1076363392);
    item.setContact(contact);
    return item;
  }

  public final void setContact(Contact newContact) {
    // The check is on identity: assigning the same object again keeps the current scroll state,
    // and only a different object resets it.
    if (newContact != this.contact) {
      setFlag(4194304L);
      this.scrollOffset = 0;
    }
    this.contact = newContact;
  }

  protected final boolean paint(Graphics g, int x, int y) {
    if ((this.contact == null) || (g == null)) {
      return true;
    }

    if ((this.contact.details != null) && (this.contact.details.loaded)) {
      setFlag(1048576L);
      if (ChatScreen.blinkTimer.tick()) {
        // Alternates frame between 0 and 1 on each blink tick; frame 1 swaps the main icon for
        // icons[8] below.
        this.frame = ((byte)(this.frame + 1 & 0x1));
      }
    } else {
      clearFlag(1048576L);
      this.frame = 0;
    }

    // Without flag 16777216 nothing is drawn, but the blink frame above has still been updated.
    if (!hasFlag(16777216L)) {
      return true;
    }
    int i = x + leftPad;
    int j = this.width - leftPad;
    int k = fontHeight >> 1; int m = y + (this.height >> 1);

    int n = m - k;
    Image icon = null;
    // Icon precedence: every later branch assigns icon again, so icons[13] survives only when flag
    // 1024 is set and placeholderImage is null.
    if (this.contact.hasFlag(128)) {
      icon = StartupThread.icons[13];
    }

    if (this.contact.hasFlag(1024)) {
      if (StartupThread.placeholderImage != null) {
        icon = StartupThread.placeholderImage;
      }
    } else if (this.contact.uin < -1) {
      if (this.contact.hasFlag(4))
        icon = StartupThread.icons[9];
      else
        icon = StartupThread.icons[12];
    }
    else {
      icon = StartupThread.iconImage(this.contact.status, false);
    }

    // The blink frame overrides every icon chosen above.
    if (this.frame == 1) {
      icon = StartupThread.icons[8];
    }

    int iconWidth = 0;
    if (icon != null) {
      iconWidth = icon.getWidth();
      // Anchor 20 is Graphics.TOP|LEFT, so images are positioned by their top-left corner.
      g.drawImage(icon, i, m - (icon.getHeight() >> 1), 20);
    }

    icon = null;
    if ((this.contact.hasFlag(32)) && (this.contact.uin > 0))
      icon = StartupThread.icons[11];
    if (icon != null) {
      // The overlay sits over the main icon, offset by an eighth of its own width, and does not
      // move the text cursor.
      g.drawImage(icon, i + (icon.getWidth() >> 3), m - icon.getHeight() / 3, 20);
    }

    i += iconWidth + leftPad;
    // Right-side images are placed by moving j leftwards, so the avatar lands just left of the
    // marker and the description must end before both.
    if ((this.contact.hasFlag(2)) && (this.contact.uin > 0)) {
      icon = StartupThread.icons[10];
      j -= icon.getWidth();
      g.drawImage(icon, j, m - (icon.getHeight() >> 1), 20);
    }

    if ((Messenger.avatarsEnabled) && (this.contact.avatar != null)) {
      j -= this.contact.avatar.getWidth();
      g.drawImage(this.contact.avatar, j, m - (this.contact.avatar.getHeight() >> 1), 20);
    }

    i += MainCanvas.drawStringFit(g, this.contact.description, 0, i, n, j - i);

    i += leftPad;

    // The bracketed name is shown only when the Messenger state is non-zero, firstRun is set and
    // the name is non-empty.
    if ((Messenger.getState() != 0) && (Messenger.firstRun) && 
      (this.contact.displayName != null) && (this.contact.displayName.length() > 0)) {
      int bracketsWidth = MainCanvas.stringWidth("()", 0);

      // x now holds the width left for the bracketed text, y later its overflow
      x = j - i;
      int textWidth = MainCanvas.stringWidth(this.contact.displayName, 0) + bracketsWidth;
      // For example, with parenWidth 30, 20 pixels left and a 24-pixel bracketed name, the name is
      // drawn because it fits under parenWidth; with 35 pixels of bracketed text it is skipped.
      if ((x > parenWidth) || (textWidth < parenWidth)) {
        i += MainCanvas.drawString(g, "(", 0, i, n);
        int textX = i;

        // On overflow, ")" is pinned at the right end of the free space; otherwise it follows the
        // name. For example, x=60, brackets 8 and textWidth 100 give closeX = i+52.
        int closeX = (textWidth > x ? i + (x - bracketsWidth) : i + (textWidth - bracketsWidth));

        MainCanvas.drawString(g, ")", 0, closeX, n);
        // Clips the name to the gap between the brackets; the clip is left in place after paint
        // returns.
        g.setClip(textX, y, x - bracketsWidth, this.clipHeight);

        if (textWidth > x) {
          y = textWidth - x;

          // For example, x=60 and textWidth 100 give y=40, which is more than 30, so the text
          // moves 4 pixels per scrollOffset step. Once past its full width, the offset becomes
          // -(x/4) and the text re-enters from the right.
          if (y > x >> 1) {
            k = this.scrollOffset << 2;
            if (k > textWidth) {
              this.scrollOffset = ((byte)-(x >> 2));
            }
            i = textX - k;
          } else {
            // A smaller overflow moves 2 pixels per step. Flag 4194304 is cleared once the text's
            // end is inside the free space, and set again when it is clear and the offset has gone
            // negative.
            k = this.scrollOffset << 1;
            boolean bool = false;
            if (((bool = hasFlag(4194304L)) == true) && (textWidth - k < x)) {
              clearFlag(4194304L);
            } else if ((!bool) && (-k > 0)) {
              this.flags |= 4194304L;
            }
            i = textX - k;
          }
        }

        MainCanvas.drawString(g, this.contact.displayName, 0, i, n);
      }

    }

    return true;
  }
}
