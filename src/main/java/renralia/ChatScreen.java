/*
 * Runs the messenger's main screen: a five-slot panel stack of header banner, status row, tab
 * strip, middle list and input slot, installed as the form's children so that swapping a slot
 * swaps what is drawn. Session code reports events through runAction by numeric id, and each case
 * updates widgets or opens one of the shared modal dialogs built in the constructor. updateTick
 * does the timed work: session queue processing every fifth tick, the banner countdown, the clock
 * labels and a hover tooltip over the contact list. onEvent routes user commands by source widget
 * and command type to open or close conversations, cycle tabs, pick a group or presence status,
 * and send text. Conversation tabs in widgetList mirror the session's histories, with child 0 kept
 * for the group selector, and selectWidget replaces the contact list with the chat area in slot 3.
 */
package renralia;

import app.ui.FrameTimer;
import app.ui.ImageAnimation;
import app.ui.MainCanvas;
import app.ui.ScreenForm;
import app.ui.Widget;

import renralia.bluetooth.BluetoothManager;
import renralia.bluetooth.NamedRecord;
import renralia.net.AddressEntry;
import renralia.net.PacketCodec;
import renralia.storage.ByteUtil;
import renralia.storage.CacheHolder;
import renralia.storage.ChatHistory;
import renralia.storage.ChatTab;
import renralia.storage.Contact;
import renralia.storage.MessageRecord;
import renralia.storage.Messenger;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The constructor stores the new object in instance and rebuilds the static widgets that every
 * method here reads, so the static fields always describe the latest screen.
 */
public final class ChatScreen extends ScreenForm {
   /**
    * Secondary screen created last in the constructor; account, contact, registration and operator
    * editing all switch to it with MainCanvas.setNextScreen.
    */
   private MainScreen contactForm;
   /**
    * Id of the open conversation tab, or -1 while the contact list fills slot 3; when not -1 the
    * list height also loses the input field's height.
    */
   private int selectedId;
   /**
    * Message rows of the open conversation. Its value holds how many history messages are already
    * shown, so appendMessages adds only later ones, and resetting it to 0 forces a full rebuild.
    */
   public ImageAnimation chatArea;
   /**
    * One label object, added to the header row of every outgoing message, whose text
    * appendMessages sets to the contact's description or id.
    */
   private ImageAnimation statusText;
   /**
    * Row height taken from the skin in the constructor; it stays 0 until then, so rows built
    * earlier would have no height.
    */
   static int lineHeight;
   /**
    * Width left for the status label after two margins, the width of skin image 21 and the width
    * of "00:00:00" in font 1.
    */
   private int statusWidth;
   /**
    * Height of the middle list: screen height minus header, status row, tab strip and command bar,
    * and minus the input field while a conversation is open.
    */
   private int listHeight;
   /**
    * Count of tabs marked unread; when selectWidget or removeWidget brings it back to 0 the status
    * icon stops pulsing.
    */
   private int unreadCount;
   /**
    * True while panelStack slot 1 holds the smsMenu gauge instead of menuPanel; it keeps
    * switchToMenu from invalidating on each repeated call.
    */
   private boolean menuActive;
   private Messenger session;
   /**
    * Single-command bar that gives alertPopup its one button.
    */
   private static ImageAnimation cmdPanel;
   /**
    * Shared one-button dialog behind showAlert; each call overwrites its text.
    */
   private static ScreenForm alertPopup;
   /**
    * Two-command bar for confirmPopup: the yes label on the left and the no label on the right.
    */
   private static ImageAnimation confirmPanel;
   /**
    * Shared yes/no dialog. Callers act on a showModal result of 1 and some also on 2, so every
    * caller must set the text before showing it.
    */
   public static ScreenForm confirmPopup;
   /**
    * Set by action 16 and consumed by the next updateLayout, which then installs the header image
    * and may show the banner popup.
    */
   private boolean pendingRefresh;
   /**
    * Banner dialog shown at most once by updateLayout, sized to the banner image and counted down
    * by updateTick.
    */
   private static ScreenForm waitPopup;
   /**
    * Command bar of waitPopup: advertisement label, countdown label and cancel label.
    */
   private static ImageAnimation waitPanel;
   /**
    * Animated banner image inside waitPopup; onSizeChanged reads its size while the popup is
    * shown, and updateLayout clears it afterwards.
    */
   private static ImageAnimation pendingBanner;
   /**
    * MainCanvas.clock value when the banner countdown started; updateTick measures five seconds
    * from it.
    */
   private static long waitStartTime;
   /**
    * Centre label of waitPanel showing the whole seconds still left.
    */
   private static ImageAnimation waitCounterText;
   /**
    * Right label of waitPanel whose state and flag updateTick changes once five seconds have
    * passed.
    */
   private static ImageAnimation waitTickBar;
   /**
    * Label holding the active account's name, placed in the header row of each incoming message.
    */
   private static ImageAnimation placeholderText;
   /**
    * Header image built from the session's own avatar bytes; a select command on it opens the
    * session's header link.
    */
   static ImageAnimation pendingImage;
   /**
    * Public image slot; nothing in this class reads or writes it beyond the constructor's null.
    */
   public Image bannerImage;
   /**
    * Image used as the status icon when the microblog group is current; null falls back to icon 9.
    */
   public Image avatarImage;
   /** Image drawn behind the focused item of the menu lists; null keeps the skin's. */
   static Image highlight;
   /**
    * Panel slot 0: the banner row, a zero-height row when adverts are off, and later the
    * pendingImage row.
    */
   static ImageAnimation headerBar;
   /**
    * Panel slot 1 in normal use: status icon, uin or server label, and the bracketed description.
    */
   static ImageAnimation menuPanel;
   /**
    * Panel slot 2: the tab strip. Child 0 is optionsList and child i+1 is the tab for history i.
    */
   private static ImageAnimation widgetList;
   /**
    * Default panel slot 3: one ContactItem row per contact of the current group, valued by uin.
    */
   private static ImageAnimation contactList;
   /**
    * Message input placed in slot 4 while a conversation is open; its text is kept per
    * conversation as a draft.
    */
   private ImageAnimation searchInput;
   /**
    * Command bar of the contact list view; sidebarBar replaces it while a conversation is open.
    */
   private static ImageAnimation bottomBar;
   /**
    * Group selector that forms the first tab. Its value -1 makes tab-strip lookups for id -1 land
    * on index 0, which leads back to the contact list.
    */
   private static ImageAnimation optionsList;
   /**
    * Last panel put in slot 3 by selectWidget; onEvent treats events from it as conversation
    * events.
    */
   private static ImageAnimation activePanel;
   /**
    * Conversation command bar: send on the left, clock in the centre, close on the right.
    */
   private static ImageAnimation sidebarBar;
   /**
    * Panel built fresh by selectTableWidget for contacts opened in the table view.
    */
   private static ImageAnimation alternatePanel;
   /**
    * Image row of screen width and a fifth of its height that fills slot 4 in the table view.
    */
   private static ImageAnimation altImage;
   /**
    * Table view command bar with only a close command, which sends the goodbye payload.
    */
   private static ImageAnimation altBar;
   /**
    * Five slots shared with the form as its children: header, status row, tab strip, middle list
    * and input slot.
    */
   private static Vector panelStack;
   /**
    * Progress gauge that can replace menuPanel in slot 1 to show connection progress or a message.
    */
   private static ImageAnimation smsMenu;
   /**
    * Short clock label shared as the centre of both bottomBar and sidebarBar.
    */
   private static ImageAnimation nameLabel;
   /**
    * Short clock on the left of the soft menu bar.
    */
   private static ImageAnimation statusLabelA;
   /**
    * Full clock on the right of the soft menu bar.
    */
   private static ImageAnimation statusLabelB;
   /**
    * Pulsing icon in the soft menu bar: action 44 starts it while the canvas is locked, and
    * updateTick stops it once unlocked.
    */
   private static ImageAnimation hintWidget;
   /**
    * Status icon whose child 0 is swapped for the state icon; child 1 is a second icon used while
    * it pulses. It is added both to menuPanel and to the statusInfo box.
    */
   private static ImageAnimation userIconWidget;
   /**
    * Label after the status icon showing the active uin or, in the microblog group, the server
    * address.
    */
   private static ImageAnimation separatorWidget;
   /**
    * Opening bracket around the description text.
    */
   private static ImageAnimation openParen;
   /**
    * Closing bracket around the description text.
    */
   private static ImageAnimation closeParen;
   /**
    * Description text, width-limited by refreshHeader so the status row fits the screen.
    */
   private static ImageAnimation descriptionText;
   /**
    * Box of bracket, description and bracket, hidden whenever there is no description.
    */
   private static ImageAnimation descriptionRow;
   /**
    * Timer with period 1000 driving the pulsing icons.
    */
   static FrameTimer pulseTimer;
   /**
    * Timer with period 200 driving scrolling labels and items.
    */
   static FrameTimer fastTimer;
   /**
    * Timer with period 60000; updateTick refreshes the clock labels only when it is due.
    */
   static FrameTimer clockTimer;
   /**
    * Timer with period 600 driving the emoticon animations.
    */
   static FrameTimer blinkTimer;
   /**
    * Contact tooltip shown by updateTick after idle time and removed by hideTooltip.
    */
   private static ScreenForm tooltipPopup;
   /**
    * Tooltip title holding the contact's description.
    */
   private static ImageAnimation tooltipTitle;
   /**
    * Tooltip badge holding the contact's uin, hidden for negative uins.
    */
   private static ImageAnimation tooltipBadge;
   /**
    * Tooltip body holding the display name and, for some contacts, an extra line.
    */
   private static ImageAnimation tooltipBody;
   /**
    * Time the same contact list selection has stayed idle; passing 2000 opens the tooltip, and
    * every contact list event resets it.
    */
   private static long idleMillis;
   /**
    * Description input at the top of the status menu; its text goes to setStatus with the chosen
    * status.
    */
   private static ImageAnimation commandField;
   /**
    * Status menu item that opens the description history picker instead of choosing a status.
    */
   private static ImageAnimation commandOption;
   /**
    * Status row mapped to code 20 in onEvent.
    */
   private static ImageAnimation invisibleOption;
   /**
    * Status row mapped to code 33 in onEvent.
    */
   private static ImageAnimation doNotDisturbOption;
   /**
    * Status row mapped to code 2 in onEvent.
    */
   private static ImageAnimation availableOption;
   /**
    * Status row mapped to code 3 in onEvent.
    */
   private static ImageAnimation busyOption;
   /**
    * Status row mapped to code 23 in onEvent.
    */
   private static ImageAnimation chattyOption;
   /**
    * Status row mapped to code 1 in onEvent; with session state 0 choosing it does nothing.
    */
   private static ImageAnimation offlineOption;
   /**
    * Status menu holding commandField, commandOption and the six status rows.
    */
   private static ScreenForm actionPopup;
   /**
    * Group chooser menu whose list onEvent fills from Messenger.rosterGroups each time it opens.
    */
   private static ScreenForm contactPopup;
   /**
    * Tick counter: updateTick processes the session queue when it passes 3, so on every fifth
    * call.
    */
   private int frameCounter;
   /**
    * Border from MainCanvas, 1 before construction; used doubled or quadrupled as padding.
    */
   static int margin;
   /**
    * Prompt form that action 39 pushes with new text and action 38 pops.
    */
   static ScreenForm promptForm;
   /**
    * Position within the letters of the last digit key for multi-tap search.
    */
   private int keyCycleIndex;
   /**
    * Last digit key pressed; a different key resets keyCycleIndex to 0.
    */
   private int lastDigitKey;
   /**
    * Most recently constructed screen, returned by getInstance.
    */
   private static ChatScreen instance;

   /**
    * Runs a session event by id with payload e. It locks the currently visible screen, the same
    * object updateTick and verifySession lock while that screen is unchanged. Many cases block
    * inside showModal or a text input until the user answers, and unknown ids do nothing.
    */
   public final void runAction(int actionId, Object e) {
      synchronized (MainCanvas.getVisibleScreen()) {
         switch(actionId) {
            // Yes rejoins with joinChat(-1, null, true); any other answer leaves the session as it
            // is.
            case 1:
               confirmPopup.setText(null, StartupThread.gameRefused);
               if (MainCanvas.showModal(confirmPopup) == 1) {
                  this.session.joinChat(-1, null, true);
               }
               break;
            // e is the question; 1 resets the game screen and starts play, 2 stops play, and any
            // other result does nothing.
            case 2: {
               confirmPopup.setText(null, (String)e);
               int selection;
               if ((selection = MainCanvas.showModal(confirmPopup)) == 1) {
                  GameScreen.getInstance().reset();
                  this.session.startPlaying();
                  break;
               }
               if (selection == 2) {
                  this.session.stopPlaying();
               }
               break;
            }
            // Asks the game screen to rebuild its lists.
            case 3:
               GameScreen.getInstance().rebuildLists();
               break;
            // Reloads the game screen's images; the getInstance call comes first and its result is
            // unused.
            case 4:
               GameScreen.getInstance();
               GameScreen.refreshImages();
               break;
            // Adds the text in e to the game screen; null adds nothing.
            case 7:
               if (e != null) {
                  GameScreen.getInstance().addMessage((String)e);
               }
               break;
            case 8:
               if (e != null) {
                  ((Integer)e).intValue();
               }
               break;
            // Clears the gauge progress, shows the optional text in e and puts the gauge into slot
            // 1.
            case 9:
               smsMenu.setProgress((String)null, 0);
               if (e != null) {
                  smsMenu.setText((String)e);
               }
               this.switchToMenu();
               break;
            // Puts menuPanel back into slot 1.
            case 10:
               this.switchToMainPanel();
               break;
            // e is an Integer gauge value; the gauge is shown first so the new value is visible.
            case 11:
               if (e != null) {
                  this.switchToMenu();
                  smsMenu.setValue(((Integer)e).intValue());
                  smsMenu.invalidate();
               }
               break;
            // e is an int array whose first element is the gauge value; a null e changes nothing.
            case 12:
               if (e != null) {
                  this.switchToMenu();
                  int value = ((int[])e)[0];
                  smsMenu.setValue(value);
                  smsMenu.invalidate();
               }
               break;
            // Shows the text in e on the gauge.
            case 13:
               if (e != null) {
                  this.switchToMenu();
                  smsMenu.setText((String)e);
               }
               break;
            // e is an Integer status passed to the game screen.
            case 14:
               if (e != null) {
                  GameScreen.getInstance().showStatus(((Integer)e).intValue());
               }
               break;
            // Builds the replay question with the optional message in e on its own first line,
            // e.g. "Draw" gives "Draw\n" followed by the play-again text.
            case 15: {
               String text = "";
               if (e != null) {
                  text = (String)e + "\n";
               }

               String question = text + StartupThread.gameDoYouWantPlayAgain;
               confirmPopup.setText(null, question);
               // On yes, if no pending chat could be joined and the game screen is still current,
               // control returns to this screen; on any other answer it returns too when the game
               // screen is current.
               if (MainCanvas.showModal(confirmPopup) == 1) {
                  GameScreen.getInstance().reset();
                  if (!this.session.joinPendingChat() && MainCanvas.getCurrentScreen() == GameScreen.getInstance()) {
                     MainCanvas.setNextScreen(this);
                     // Platform code 7 needs the default command set restored when this screen
                     // returns.
                     if (MainCanvas.platformCode == 7) {
                        MainCanvas.setDefaultCommands();
                     }
                  }
                  break;
               }

               if (MainCanvas.getCurrentScreen() == GameScreen.getInstance()) {
                  MainCanvas.setNextScreen(this);
                  if (MainCanvas.platformCode == 7) {
                     MainCanvas.setDefaultCommands();
                  }
               }
               break;
            }
            // Only marks the flag; the work happens in the next updateLayout call.
            case 16:
               this.pendingRefresh = true;
               break;
            // Brings this screen back as the next screen.
            case 17:
               MainCanvas.setNextScreen(this);
               if (MainCanvas.platformCode == 7) {
                  MainCanvas.setDefaultCommands();
               }
               break;
            // Opens the accounts list on the secondary screen.
            case 18:
               this.contactForm.showScreen(MainScreen.accountsList, MainScreen.menuKeys);
               MainCanvas.setNextScreen(this.contactForm);
               break;
            // Refreshes both the status row and the contact list.
            case 19:
               this.refreshHeader();
               this.refreshContactList();
               break;
            // Shows the text in e, then asks for a password of at most 16 characters; a cancelled
            // input stores the empty string on the active tab.
            case 20: {
               ChatTab chatTab = this.session.getActiveTab();
               showAlert((String)e);
               String pass;
               if ((pass = MainCanvas.showTextInput(StartupThread.password, null, 16, TextField.PASSWORD)) == null) {
                  pass = "";
               }

               chatTab.setPassword(pass);
               break;
            }
            // On yes imports data from the server and restores the default commands.
            case 21:
               confirmPopup.setText(null, (String)e);
               if (MainCanvas.showModal(confirmPopup) == 1) {
                  this.session.importFromServer();
                  MainCanvas.setDefaultCommands();
               }
               break;
            // New-user question: 2 opens registration, 1 edits a new account tab built from the
            // existing account names; either way the secondary screen comes next.
            case 22: {
               this.contactForm.setScreen(MainScreen.accountsList, MainScreen.menuKeys);
               confirmPopup.setText(null, StartupThread.newUserQuestion2);
               int selection;
               if ((selection = MainCanvas.showModal(confirmPopup)) == 2) {
                  this.contactForm.showRegistration();
               } else if (selection == 1) {
                  ChatTab newTab = new ChatTab(this.session.getAccountNames());
                  this.contactForm.editAccount(newTab);
               }

               if (MainCanvas.platformCode == 7) {
                  MainCanvas.setAltCommands();
               }

               MainCanvas.setNextScreen(this.contactForm);
               break;
            }
            // e is an image that becomes child 0 of the loading bar, appended when the bar is
            // empty and replaced otherwise; the loading text is then hidden.
            case 23: {
               Image avatar;
               if ((avatar = (Image)e) != null) {
                  if (MainScreen.loadingBar.children.size() == 0) {
                     MainScreen.loadingBar.children.addElement(avatar);
                  } else {
                     MainScreen.loadingBar.children.setElementAt(avatar, 0);
                  }

                  MainScreen.loadingBar.setHidden(false);
                  MainScreen.loadingBar.pack();
                  MainScreen.loadingBar.invalidate();
                  MainScreen.loadingText.setHidden(true);
                  this.contactForm.invalidate();
               }
               break;
            }
            // While the canvas is locked this also starts the hint icon pulsing, then runs the tab
            // refresh below.
            case 44:
               if (MainCanvas.isLocked()) {
                  hintWidget.startAnimation();
               }
               // falls through to refresh the tabs
            case 24: {
               this.refreshWidgetList();
               ChatHistory history;
               if (e != null && (history = (ChatHistory)e).contactId == this.selectedId) {
                  this.appendMessages(history);
               }
               break;
            }
            case 25:
               this.refreshContactList();
               break;
            // e is a vector of search results. Rows are reused by index, created only past the
            // existing ones, and trimmed to the result count, so an empty result shows an alert
            // and leaves no rows.
            case 26: {
               Vector rows = MainScreen.resultPanel.children;
               Vector addresses;
               if ((addresses = (Vector)e).size() == 0) {
                  showAlert(StartupThread.noResults);
               }

               for(int i = 0; i < addresses.size(); ++i) {
                  AddressEntry addressEntry = (AddressEntry)addresses.elementAt(i);
                  ImageAnimation contactImage = null;
                  // The row label is the uin followed by each present field joined with ", ", e.g.
                  // uin 123 with nickname Ann and city X gives "123, Ann, X".
                  String name = Integer.toString(addressEntry.uin);
                  if (addressEntry.nickname != null) {
                     name = name + ", " + addressEntry.nickname;
                  }

                  if (addressEntry.firstName != null) {
                     name = name + ", " + addressEntry.firstName;
                  }

                  if (addressEntry.age != null) {
                     name = name + ", " + addressEntry.age;
                  }

                  if (addressEntry.city != null) {
                     name = name + ", " + addressEntry.city;
                  }

                  ImageAnimation addr;
                  // A new row holds a status icon and the label and scrolls on fastTimer.
                  if (i >= rows.size()) {
                     addr = ImageAnimation.createRow(lineHeight, 537395200L);
                     contactImage = ImageAnimation.createIcon(StartupThread.icons[6], -1, -1, 0L);
                     addr.children.addElement(contactImage);
                     addr.children.addElement(ImageAnimation.createLabel(name, -1, 2097152L, 0));
                     rows.addElement(addr);
                     addr.setTimer(fastTimer);
                  } else if ((addr = (ImageAnimation)rows.elementAt(i)) != null) {
                     contactImage = (ImageAnimation)addr.children.elementAt(0);
                     ImageAnimation entry;
                     (entry = (ImageAnimation)addr.children.elementAt(1)).setText(name, -1);
                  }

                  addr.setValue(addressEntry.uin);
                  addr.setHidden(false);
                  // The icon shows the state number reported by the entry.
                  setWidgetImage(contactImage, addressEntry.getFmNumber());
                  addr.setValue(addressEntry.uin);
               }

               // Drops rows left from a longer earlier result.
               rows.setSize(addresses.size());
               MainScreen.resultPanel.select(this.contactForm, 0);
               MainScreen.resultPanel.invalidate();
               break;
            }
            // Shows the progress gauge and turns on the loading indicator.
            case 27:
               this.switchToMenu();
               MainCanvas.setLoading(true);
               break;
            // Restores the status row, header and contact list and turns loading off.
            case 28:
               this.switchToMainPanel();
               this.refreshHeader();
               this.refreshContactList();
               MainCanvas.setLoading(false);
               break;
            // Same as 28 but without refreshing the contact list.
            case 29:
               this.switchToMainPanel();
               this.refreshHeader();
               MainCanvas.setLoading(false);
               break;
            case 30:
               this.refreshHeader();
               break;
            case 31:
               showAlert(StartupThread.wrongPassword);
               break;
            // e is the group name shown on the selector tab; the contact list selection goes back
            // to the top.
            case 32: {
               String groupName = (String)e;
               ((ImageAnimation)optionsList.children.elementAt(0)).setText(groupName, -1);
               optionsList.invalidate();
               contactList.select(this, 0);
               break;
            }
            case 33:
               // Shows the text in e as an alert.
               if (e != null) {
                  showAlert((String)e);
               }
               break;
            // e is a two-string array: the question, then the URL opened on yes.
            case 34:
               if (e != null) {
                  String[] texts = (String[])e;
                  confirmPopup.setText(null, texts[0]);
                  if (MainCanvas.showModal(confirmPopup) == 1) {
                     MainCanvas.openUrl(texts[1]);
                  }
               }
               break;
            // e is the question. On yes, a payment menu is built from fields of the JSON string
            // StartupThread.paymentUrl, but only when that string is present.
            case 35:
               if (e != null) {
                  confirmPopup.setText(null, (String)e);
                  if (MainCanvas.showModal(confirmPopup) == 1 && StartupThread.paymentUrl != null) {
                     ImageAnimation payList = ImageAnimation.createList(0, 0L);
                     // The menu title comes from the "text" field.
                     ImageAnimation payTitle = ImageAnimation.createItem(MainCanvas.getJsonValue(StartupThread.paymentUrl, "text"), -1, lineHeight, 536870912L, 1);
                     payList.children.addElement(payTitle);
                     int paymentIndex = 1;

                     // payment options are stored as numbered "num"/"desc" pairs
                     for(int position = StartupThread.paymentUrl.indexOf("num" + 1); position != -1; position = StartupThread.paymentUrl.indexOf("num" + paymentIndex)) {
                        try {
                           String value = MainCanvas.getJsonValue(StartupThread.paymentUrl, "num" + paymentIndex);
                           String desc = MainCanvas.getJsonValue(StartupThread.paymentUrl, "desc" + paymentIndex);
                           ImageAnimation payLine;
                           (payLine = ImageAnimation.createItem(desc, -1, lineHeight, 539492353L, 0)).setValue(Integer.parseInt(value));
                           payList.children.addElement(payLine);
                        } catch (Exception ignored) {
                        }

                        ++paymentIndex;
                     }

                     ScreenForm payMenu;
                     (payMenu = ScreenForm.createMenu(0, 0, -1, -1, payList, null)).setPosition(screenWidth - payMenu.getWidth() >> 1, screenHeight - payMenu.getHeight() >> 1);
                     ImageAnimation choice;
                     ChatTab current;
                     // Nothing is sent if the menu is dismissed or no tab is active.
                     if ((choice = MainCanvas.showMenu(payMenu)) != null && (current = this.session.getActiveTab()) != null) {
                        // The recipient is the "sms" field followed by the active uin, e.g. "7000"
                        // and 123 give "7000123".
                        String number = MainCanvas.getJsonValue(StartupThread.paymentUrl, "sms") + Integer.toString(current.uin);
                        String message;
                        boolean sent;
                        // When sending fails, the alert repeats the number and body so the user
                        // can send them by hand.
                        if (!(sent = MainCanvas.sendSms(number, message = String.valueOf(choice.getValue())))) {
                           showAlert(StartupThread.smsError + number + StartupThread.smsError2 + message);
                        }
                     }
                  }
               }
               break;
            // Brings this screen back as the next screen.
            case 37:
               MainCanvas.setNextScreen(this);
               if (MainCanvas.platformCode == 7) {
                  MainCanvas.setDefaultCommands();
               }
               break;
            // Removes the prompt form pushed by action 39.
            case 38:
               MainCanvas.popScreen(promptForm);
               break;
            // Sets the prompt text from e, pushes the prompt over the screen and repaints
            // everything.
            case 39:
               if (e != null) {
                  promptForm.setText(null, (String)e);
                  MainCanvas.pushScreen(promptForm);
                  MainCanvas.repaintAll(true);
               }
               break;
            // e is an image shown in a dialog; a null image shows the bad-image alert instead.
            case 40:
               if (e != null) {
                  MainCanvas.showModal(ScreenForm.createImageDialog((Image)e, null));
                  break;
               }

               showAlert(StartupThread.badImage);
               break;
            // The first entry of the vector in e fills the registration fields. Both gender
            // options are cleared first, then 1 selects male and 2 female, so any other value
            // leaves neither selected.
            case 41: {
               Vector addressData;
               AddressEntry entry;
               if ((entry = (AddressEntry)(addressData = (Vector)e).elementAt(0)) != null) {
                  MainScreen.mggBirthField.getInput().setText(entry.age);
                  MainScreen.mggCityField.getInput().setText(entry.city);
                  MainScreen.mggFirstNameField.getInput().setText(entry.firstName);
                  MainScreen.mggSexMaleOption.setSelected(false);
                  MainScreen.mggSexFemaleOption.setSelected(false);
                  if (entry.gender == 1) {
                     MainScreen.mggSexMaleOption.setSelected(true);
                  } else if (entry.gender == 2) {
                     MainScreen.mggSexFemaleOption.setSelected(true);
                  }

                  MainScreen.mggLastNameField.getInput().setText(entry.lastName);
                  MainScreen.mggNickField.getInput().setText(entry.nickname);
               }
               break;
            }
            // e is the account tab to edit on the secondary screen after a yes.
            case 45:
               if (e != null) {
                  confirmPopup.setText(null, StartupThread.publicCatComp);
                  if (MainCanvas.showModal(confirmPopup) == 1) {
                     this.contactForm.editing = true;
                     this.contactForm.editAccount((ChatTab)e);
                     this.contactForm.showScreen(MainScreen.mggList, MainScreen.mggKeys);
                  }
               }
               break;
            // Clears the secondary screen's pending request.
            case 46:
               this.contactForm.pendingRequest = null;
               break;
            // Empties the conversation view; resetting the value to 0 makes the next
            // appendMessages rebuild from the first message.
            case 48:
               this.chatArea.children.removeAllElements();
               this.chatArea.setValue(0);
               this.chatArea.setScrollOffset(0);
               break;
            // e is an array of a Bluetooth service record and the raw packet bytes. The device
            // name comes from attribute 4 of the record, the first element of the second element
            // of that sequence, when it is a string.
            case 49: {
               Object[] data;
               String bluetoothAddress = ((ServiceRecord)(data = (Object[])e)[0]).getHostDevice().getBluetoothAddress();
               DataElement nameElement = ((ServiceRecord)data[0]).getAttributeValue(4);
               // Default display name used when the record gives no string name.
               String deviceName = "Kto\u015b";
               Vector elements = new Vector();
               Enumeration values = (Enumeration)nameElement.getValue();

               while(values.hasMoreElements()) {
                  elements.addElement((DataElement)values.nextElement());
               }

               DataElement elem = (DataElement)elements.elementAt(1);
               Vector innerValues = new Vector();
               Enumeration innerEnum = (Enumeration)elem.getValue();

               while(innerEnum.hasMoreElements()) {
                  innerValues.addElement(innerEnum.nextElement());
               }

               DataElement textElement;
               // Only a string element replaces the default display name, trimmed.
               if ((textElement = (DataElement)innerValues.elementAt(0)) != null && textElement.getDataType() == DataElement.STRING) {
                  deviceName = ((String)textElement.getValue()).trim();
               }

               // Only the part before BluetoothManager.separator is shown; the full name is still
               // the key in the maps below.
               int sepIndex = deviceName.indexOf(BluetoothManager.separator);
               String shownName = sepIndex != -1 ? deviceName.substring(0, sepIndex) : deviceName;
               confirmPopup.setText(null, shownName + StartupThread.newBluetoothConversation);
               int selection;
               // 2 adds the sender's address to the blocked list; 1 accepts the conversation; any
               // other result does nothing.
               if ((selection = MainCanvas.showModal(confirmPopup)) == 2) {
                  BluetoothManager.getBlockedAddresses().addElement(bluetoothAddress);
                  break;
               }

               if (selection == 1) {
                  // Registers the device under its full name, and its sender id, read as an int at
                  // byte offset 8 of the packet, in both lookup maps.
                  BluetoothManager.getKnownRecords().put(deviceName, data[0]);
                  NamedRecord namedRec = new NamedRecord(deviceName, (ServiceRecord)data[0]);
                  int senderId = ByteUtil.readInt((byte[])data[1], 8);
                  BluetoothManager.getListener().addBluetoothDevice(namedRec, null, senderId);
                  BluetoothManager.getEntriesById().put(new Integer(senderId), namedRec);
                  BluetoothManager.getIdsByName().put(deviceName, new Integer(senderId));
                  new PacketCodec();
                  // Decodes the same packet as a message and hands it to the session as if
                  // received normally.
                  MessageRecord received = PacketCodec.decodeMessage((byte[])data[1], true);
                  this.session.onMessage(received);
               }
               break;
            }
            // e holds an old and a new tab id: the old tab is closed, a history for the new id is
            // created, the tabs rebuilt and the new one opened.
            case 50: {
               int[] ids;
               int oldId = (ids = (int[])e)[0];
               int newId = ids[1];
               this.removeWidget(oldId);
               this.session.getHistory(newId);
               this.refreshWidgetList();
               this.selectWidget(newId);
               break;
            }
            // Reports through the session that the named Bluetooth user disconnected.
            case 51: {
               String userName = (String)e;
               this.session.showError(StartupThread.bluetoothUser + userName + StartupThread.bluetoothUserDisconnected);
               break;
            }
            // Like 50 but without creating a history or rebuilding the tabs first, so the new id's
            // tab must already exist for selectWidget to find it.
            case 52: {
               int[] ids;
               int oldId = (ids = (int[])e)[0];
               int newId = ids[1];
               this.removeWidget(oldId);
               this.selectWidget(newId);
               break;
            }
            // Opens the operator list on the secondary screen in editing mode.
            case 53:
               MainCanvas.setNextScreen(this.contactForm);
               this.contactForm.editing = true;
               MainScreen.operatorList.invalidate();
               this.contactForm.showScreen(MainScreen.operatorItems, MainScreen.menuChoiceKeys);
               break;
            case 54:
               showAlert(StartupThread.suggestInternetConnection);
               break;
            // Only writes a line to standard output.
            case 55:
               System.out.println("NOTIFY_NEW_INCOMMING_WIDGET_BOT_MESSAGE");
               break;
            default:
               break;
         }

      }
   }

   /**
    * Blocks in showModal until the shared alert is dismissed; a second call reuses the same dialog
    * with new text.
    */
   public static void showAlert(String text) {
      alertPopup.setText(null, text);
      MainCanvas.showModal(alertPopup);
   }

   /**
    * Height of the middle list as last computed by the constructor, updateLayout or onSizeChanged.
    */
   public final int getContentHeight() {
      return this.listHeight;
   }

   /**
    * Returns true at once when the tab keeps its password or is already the active uin. Otherwise
    * it asks for the password and returns false on cancel or mismatch, after a wrong-password
    * alert.
    */
   public final boolean verifySession(ChatTab tab) {
      synchronized (MainCanvas.getVisibleScreen()) {
         if (!tab.savePassword && this.session.getActiveUin() != tab.uin) {
            showAlert(StartupThread.passwordPrompt);
            String text;
            if ((text = MainCanvas.showTextInput(StartupThread.password, null, 16, TextField.PASSWORD)) == null || !text.equals(tab.getPassword())) {
               showAlert(StartupThread.wrongPassword);
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Puts the gauge into slot 1 only once; later calls do nothing until switchToMainPanel clears
    * menuActive.
    */
   private void switchToMenu() {
      if (!this.menuActive) {
         panelStack.setElementAt(smsMenu, 1);
         this.menuActive = true;
         smsMenu.invalidate();
      }
   }

   /**
    * Always restores menuPanel and clears menuActive, even when the gauge was not shown.
    */
   private void switchToMainPanel() {
      panelStack.setElementAt(menuPanel, 1);
      this.menuActive = false;
      menuPanel.invalidate();
   }

   /**
    * Sets the widget's first child to the icon for the given state number and redraws it; a null
    * widget is ignored.
    */
   private static void setWidgetImage(ImageAnimation widget, int index) {
      if (widget == null) {
         return;
      }

      Image stateIcon = StartupThread.iconImage(index, true);
      widget.children.setElementAt(stateIcon, 0);
      widget.invalidate();
   }

   /**
    * Lists the non-empty entries of the active tab's description history under a title item. The
    * menu opens only when there is at least one entry; a chosen entry's text goes into
    * commandField and the result is true.
    */
   private boolean showSmsMenu() {
      ImageAnimation menu;
      (menu = ImageAnimation.createList(-1, 0L)).children.addElement(ImageAnimation.createItem(StartupThread.lastDesc, -1, lineHeight, 131072L, 1));
      ChatTab tab = this.session.getActiveTab();

      for(int i = 0; i < tab.descriptionHistory.length; ++i) {
         if (tab.descriptionHistory[i] != null && tab.descriptionHistory[i].length() > 0) {
            menu.children.addElement(ImageAnimation.createItem(tab.descriptionHistory[i], -1, lineHeight, 524288L, 0));

         }
      }

      ImageAnimation choice;
      if (menu.children.size() > 1 && (choice = MainCanvas.showMenuFor(ScreenForm.createMenu(0, 0, -1, -1, menu, null), contactList, 131072)) != null) {
         commandField.setText(choice.getText());
         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds the whole screen. lineHeight must be set before any row is created, the timers are
    * registered with MainCanvas.tasks so they tick, and panelStack becomes the form's children, so
    * later slot swaps change what is drawn.
    */
   public ChatScreen() {
      this.keyCycleIndex = 0;
      this.lastDigitKey = 0;
      this.selectedId = -1;
      this.chatArea = null;
      this.statusText = null;
      this.listHeight = 0;
      this.unreadCount = 0;
      this.menuActive = false;
      this.pendingRefresh = false;
      this.bannerImage = null;
      this.avatarImage = null;
      this.frameCounter = 0;
      promptForm = ScreenForm.create(10, 10, 200, 100);
      instance = this;
      margin = MainCanvas.getBorder();
      // The four shared timers join the canvas task list here, so each construction adds them
      // again.
      MainCanvas.tasks.addElement(pulseTimer);
      MainCanvas.tasks.addElement(fastTimer);
      MainCanvas.tasks.addElement(clockTimer);
      MainCanvas.tasks.addElement(blinkTimer);
      this.session = Messenger.getInstance();
      // The skin's line height is the row height throughout, for example for tooltip height
      // (lineHeight << 1) and list rows.
      lineHeight = StartupThread.lineHeight;
      // With adverts enabled the header is a row as tall as the banner image with the banner as
      // its background; otherwise it has zero height.
      if (StartupThread.advEnabled) {
         (headerBar = ImageAnimation.createRow(StartupThread.bannerImage.getHeight(), 68719476736L)).setBackground(StartupThread.bannerImage);
      } else {
         headerBar = ImageAnimation.createRow(0, 0L);
      }

      // Every emoticon animates on the blink timer.
      if (StartupThread.emoticons != null) {
         Enumeration enumeration = StartupThread.emoticons.elements();

         while(enumeration.hasMoreElements()) {
            ImageAnimation obj;
            if ((obj = (ImageAnimation)enumeration.nextElement()) != null) {
               obj.setTimer(blinkTimer);
            }
         }
      }

      (menuPanel = ImageAnimation.createRow(StartupThread.topMenuImage.getHeight(), 524288L)).setBackground(StartupThread.topMenuImage);
      separatorWidget = ImageAnimation.createLabel((String)null, -1, 0L, 0);
      openParen = ImageAnimation.createLabel(" (", -1, 65536L, 0);
      closeParen = ImageAnimation.createLabel(") ", -1, 65536L, 0);
      (descriptionText = ImageAnimation.createLabel((String)null, -1, 2162688L, 0)).setTimer(fastTimer);
      (descriptionRow = ImageAnimation.createBox(-1, lineHeight, 65536L)).children.addElement(openParen);
      descriptionRow.children.addElement(descriptionText);
      descriptionRow.children.addElement(closeParen);
      descriptionRow.setHidden(true);
      (userIconWidget = ImageAnimation.createIcon(StartupThread.icons[6], -1, -1, 0L)).children.addElement(StartupThread.icons[8]);
      userIconWidget.setTimer(pulseTimer);
      menuPanel.children.addElement(userIconWidget);
      menuPanel.children.addElement(separatorWidget);
      menuPanel.children.addElement(descriptionRow);
      (widgetList = ImageAnimation.createRow(MainCanvas.skinImages[28].getHeight(), 134217728L)).setBackground(MainCanvas.skinImages[30]);
      (optionsList = ImageAnimation.createBox(MainCanvas.skinImages[28].getWidth(), MainCanvas.skinImages[28].getHeight(), 537395201L)).setValue(-1);
      optionsList.setBackground(MainCanvas.skinImages[29]);
      ImageAnimation groupText;
      (groupText = ImageAnimation.createLabel(StartupThread.allGroup, -1, 2162688L, 0)).setTimer(fastTimer);
      optionsList.children.addElement(groupText);
      widgetList.children.addElement(optionsList);
      // The selector tab starts selected, matching the contact list view.
      widgetList.select(this, 0);
      nameLabel = ImageAnimation.createLabel(Messenger.getCurrentTimeShort(), -1, 0L, 0);
      ImageAnimation statusInfo;
      (statusInfo = ImageAnimation.createBox(-1, -1, 786432L)).children.addElement(userIconWidget);
      statusInfo.children.addElement(ImageAnimation.createLabel(StartupThread.menuStatus, -1, 524288L, 1));
      statusInfo.pack();
      // Main command bar: main menu on the left, short clock in the centre, status icon with label
      // on the right.
      bottomBar = ImageAnimation.createCommandBar(ImageAnimation.createLabel(StartupThread.menuMain, -1, 524288L, 1), nameLabel, statusInfo);
      // Middle list height, e.g. 320 - 20 - 24 - 22 - 30 = 224 for a 320-pixel screen with those
      // bar heights.
      this.listHeight = screenHeight - headerBar.getHeight() - menuPanel.getHeight() - widgetList.getHeight() - bottomBar.getHeight();
      (contactList = ImageAnimation.createList(this.listHeight, 137472507904L)).setBackground(StartupThread.listBackground);
      this.searchInput = ImageAnimation.createTextField((String)null, 1300, 0, 100, 0L, 0);
      // Slot order is fixed: 0 header, 1 status row or gauge, 2 tab strip, 3 contact list or
      // conversation, 4 input or empty.
      panelStack.addElement(headerBar);
      panelStack.addElement(menuPanel);
      panelStack.addElement(widgetList);
      panelStack.addElement(contactList);
      // Slot 4 stays empty until a conversation opens.
      panelStack.addElement(null);
      smsMenu = ImageAnimation.createGauge(-1, 0L, 0);
      int timeWidth = MainCanvas.stringWidth("00:00:00", 1);
      // For example 240 - 2*1 - 16 - 48 = 174 with margin 1, a 16-pixel skin image and a 48-pixel
      // time string.
      this.statusWidth = screenWidth - (margin << 1) - MainCanvas.skinImages[21].getWidth() - timeWidth;
      this.statusText = ImageAnimation.createLabel((String)null, this.statusWidth, 65536L, 1);
      // The conversation list has the same height and background as the contact list it replaces.
      this.chatArea = ImageAnimation.createList(this.listHeight, 142304346112L);
      this.chatArea.setBackground(StartupThread.listBackground);
      sidebarBar = ImageAnimation.createCommandBar(ImageAnimation.createLabel(StartupThread.menuSend, -1, 524288L, 1), nameLabel, ImageAnimation.createLabel(StartupThread.menuClose, -1, 524288L, 1));
      // The form starts in contact list mode.
      this.setCommandBar(bottomBar);
      int width = screenWidth * 3 / 4;
      int height = lineHeight << 1;
      // Centred: for 240×320 with width 180 and height 2*lineHeight, x = 120 - 90 = 30.
      tooltipPopup = ScreenForm.create((screenWidth >> 1) - (width >> 1), (screenHeight >> 1) - (height >> 1), width, height);
      (tooltipTitle = ImageAnimation.createLabel((String)null, width >> 1, 1114112L, 1)).setTimer(fastTimer);
      (tooltipBadge = ImageAnimation.createLabel((String)null, width >> -4, 1310720L, 1)).setTimer(fastTimer);
      ImageAnimation pageTitle;
      (pageTitle = ImageAnimation.createRow(MainCanvas.skinImages[27].getHeight(), 536870912L)).setBackground(MainCanvas.skinImages[27]);
      pageTitle.children.addElement(tooltipTitle);
      pageTitle.children.addElement(tooltipBadge);
      tooltipPopup.children.addElement(pageTitle);
      tooltipBody = ImageAnimation.createList(lineHeight, 536870912L);
      tooltipPopup.children.addElement(tooltipBody);
      (chattyOption = ImageAnimation.createRow(lineHeight, 524289L)).children.addElement(ImageAnimation.createIcon(StartupThread.icons[14], -1, -1, 0L));
      chattyOption.children.addElement(ImageAnimation.createLabel(StartupThread.chattyLabel, -1, 0L, 0));
      (availableOption = ImageAnimation.createRow(lineHeight, 524289L)).children.addElement(ImageAnimation.createIcon(StartupThread.icons[0], -1, -1, 0L));
      availableOption.children.addElement(ImageAnimation.createLabel(StartupThread.availableLabel, -1, 0L, 0));
      (doNotDisturbOption = ImageAnimation.createRow(lineHeight, 524289L)).children.addElement(ImageAnimation.createIcon(StartupThread.icons[16], -1, -1, 0L));
      doNotDisturbOption.children.addElement(ImageAnimation.createLabel(StartupThread.doNotDisturbLabel, -1, 0L, 0));
      (busyOption = ImageAnimation.createRow(lineHeight, 524289L)).children.addElement(ImageAnimation.createIcon(StartupThread.icons[2], -1, -1, 0L));
      busyOption.children.addElement(ImageAnimation.createLabel(StartupThread.busyLabel, -1, 0L, 0));
      (invisibleOption = ImageAnimation.createRow(lineHeight, 524289L)).children.addElement(ImageAnimation.createIcon(StartupThread.icons[4], -1, -1, 0L));
      invisibleOption.children.addElement(ImageAnimation.createLabel(StartupThread.invisibleLabel, -1, 0L, 0));
      (offlineOption = ImageAnimation.createRow(lineHeight, 524289L)).children.addElement(ImageAnimation.createIcon(StartupThread.icons[6], -1, -1, 0L));
      offlineOption.children.addElement(ImageAnimation.createLabel(StartupThread.offlineLabel, -1, 0L, 0));
      (commandField = ImageAnimation.createTextField(StartupThread.menuDescription, 70, 0, 10, 1048576L, 0)).setTimer(fastTimer);
      commandOption = ImageAnimation.createItem(StartupThread.lastDesc, -1, lineHeight, 2752512L, 0);
      ImageAnimation actionList;
      (actionList = ImageAnimation.createList(0, 0L)).children.addElement(commandField);
      actionList.children.addElement(commandOption);
      actionList.children.addElement(chattyOption);
      actionList.children.addElement(availableOption);
      actionList.children.addElement(doNotDisturbOption);
      actionList.children.addElement(busyOption);
      actionList.children.addElement(invisibleOption);
      actionList.children.addElement(offlineOption);
      actionPopup = ScreenForm.createMenu(0, 0, -1, -1, actionList, null);
      commandField.setWidth(actionPopup.getWidth());
      // The group chooser starts with an empty list, filled the first time it opens.
      contactPopup = ScreenForm.createMenu(0, 100, -1, -1, ImageAnimation.createList(0, 0L), null);
      cmdPanel = ImageAnimation.createCommandBar(null, ImageAnimation.createLabel(MainCanvas.okLabel, -1, 524288L, 1), null);
      alertPopup = ScreenForm.createDialog(0, 0, 0, 0, 0, cmdPanel);
      confirmPanel = ImageAnimation.createCommandBar(ImageAnimation.createLabel(StartupThread.yesLabel, -1, 524288L, 1), null, ImageAnimation.createLabel(StartupThread.noLabel, -1, 524288L, 1));
      confirmPopup = ScreenForm.createDialog(0, 0, 0, 0, 0, confirmPanel);
      waitCounterText = ImageAnimation.createLabel((String)null, -1, 131072L, 0);
      waitTickBar = ImageAnimation.createLabel(StartupThread.menuCancel, -1, 262144L, 0);
      // Banner command bar: advertisement on the left, countdown in the centre, cancel on the
      // right.
      waitPanel = ImageAnimation.createCommandBar(ImageAnimation.createLabel(StartupThread.menuAdvertisement, -1, 524288L, 1), waitCounterText, waitTickBar);
      waitPopup = ScreenForm.createDialog(0, 0, 0, 0, 0, waitPanel);
      pendingBanner = null;
      // From here panelStack is the form's children, so slot changes need no further wiring.
      this.children = panelStack;
      placeholderText = ImageAnimation.createLabel((String)null, -1, 0L, 1);
      ImageAnimation bar = ImageAnimation.createRow(MainCanvas.skinImages[27].getHeight(), 536870912L);
      statusLabelA = ImageAnimation.createLabel(Messenger.getCurrentTimeShort(), -1, 65536L, 0);
      statusLabelB = ImageAnimation.createLabel(Messenger.getCurrentTime(), -1, 262144L, 0);
      (hintWidget = ImageAnimation.createIcon((Image)null, -1, -1, 65536L)).children.addElement(null);
      hintWidget.children.addElement(StartupThread.icons[8]);
      hintWidget.pack();
      hintWidget.setTimer(pulseTimer);
      bar.children.addElement(statusLabelA);
      bar.children.addElement(hintWidget);
      bar.children.addElement(statusLabelB);
      bar.setBackground(MainCanvas.skinImages[27]);
      // Soft menu bar with short clock, hint icon and full clock on the skin 27 background.
      MainCanvas.setSoftMenu(bar);
      // Bottom menu with OK on the left and remove on the right.
      MainCanvas.setBottomMenu(ImageAnimation.createCommandBar(ImageAnimation.createLabel(StartupThread.menuOK, -1, 524288L, 1), null, ImageAnimation.createLabel(StartupThread.menuRemove, -1, 524288L, 1)));
      // Focus starts on the contact list.
      this.focus(this, contactList);
      this.contactForm = new MainScreen();
      ImageAnimation.createIcon(StartupThread.icons[10], -1, -1, 262144L);
   }

   /**
    * Returns the last constructed screen, or null before construction.
    */
   public static final ChatScreen getInstance() {
      return instance;
   }

   /**
    * Runs per layout pass. It shows connection progress in state 1, does the one-shot work flagged
    * by pendingRefresh, then recomputes the middle list height. Any exception ends the pass
    * quietly, skipping the remaining steps.
    */
   protected final void updateLayout() {
      try {
         if (this.session.state == 1) {
            this.switchToMenu();
            smsMenu.setProgress(Messenger.getStatusText(), Messenger.getProgressPercent());
         }

         if (this.pendingRefresh) {
            this.pendingRefresh = false;
            // The header image is built once from the avatar bytes, which are then dropped so
            // later passes do not rebuild it.
            if (this.session.selfAvatarBytes != null && (pendingImage = ImageAnimation.createFromData(this.session.selfAvatarBytes, 524288)) != null) {
               this.session.selfAvatarBytes = null;
               if (this.session.selfNick != null) {
                  // 458752 is the sum of the three flags set below, so after this exactly one of
                  // them remains: "left", "right" or any other nickname.
                  pendingImage.removeFlags(458752L);
                  if (this.session.selfNick.equals("left")) {
                     pendingImage.addFlags(65536L);
                  } else if (this.session.selfNick.equals("right")) {
                     pendingImage.addFlags(262144L);
                  } else {
                     pendingImage.addFlags(131072L);
                  }
               }

               headerBar.children.removeAllElements();
               headerBar.children.addElement(pendingImage);
               pendingImage.startAnimation();
               int pendingHeight = pendingImage.getHeight();
               // The header only grows to fit the image, never shrinks.
               if (headerBar.getHeight() < pendingHeight) {
                  headerBar.setHeight(pendingHeight);
               }

               pendingImage.invalidate();
            }

            this.invalidate();
            // Messenger.isOffline is set true here, so the banner block runs at most once while it
            // stays true.
            if (!Messenger.isOffline) {
               Messenger.isOffline = true;
               if (this.session.avatarBytes != null && (pendingBanner = ImageAnimation.createFromData(this.session.avatarBytes, 131072)) != null) {
                  this.session.avatarBytes = null;
                  waitPopup.children.addElement(pendingBanner);
                  pendingBanner.startAnimation();
                  waitPopup.setHeight(pendingBanner.getHeight());
                  waitPopup.setWidth(pendingBanner.getWidth());
                  // Centres the popup in the area above the bottom bar, e.g. (320 - 30 >> 1) -
                  // (100 >> 1) = 145 - 50 = 95.
                  waitPopup.setPosition((this.getWidth() >> 1) - (waitPopup.getWidth() >> 1), (MainCanvas.getScreenHeight() - bottomBar.getHeight() >> 1) - (waitPopup.getHeight() >> 1));
                  waitStartTime = MainCanvas.clock;
                  // The cancel label starts in state 0 without its flag; updateTick switches both
                  // after five seconds.
                  waitTickBar.setState(0);
                  waitTickBar.removeFlags(524288L);
                  waitTickBar.refresh();
                  int option;
                  // Results 1 and 3 open the banner link; any other result just closes the popup.
                  if ((option = MainCanvas.showModal(waitPopup)) == 1 || option == 3) {
                     this.openLink(this.session.getBannerLink());
                  }

                  // The banner is dropped after the popup closes.
                  pendingBanner.children = null;
                  pendingBanner = null;
               }
            }

            this.invalidate();
            // Hides the popup and restarts the timer whether or not a banner was shown.
            waitPopup.setShown(false);
            waitStartTime = MainCanvas.clock;
         }

         ImageAnimation list;
         // Slot 3 holds the contact list, the chat area or the table panel; its height follows
         // whatever bars are present.
         if ((list = (ImageAnimation)panelStack.elementAt(3)) != null) {
            int previousHeight = list.getHeight();
            this.listHeight = MainCanvas.getScreenHeight() - headerBar.getHeight() - menuPanel.getHeight() - widgetList.getHeight() - bottomBar.getHeight();
            // With a conversation open the input field in slot 4 takes its height from the list.
            if (this.selectedId != -1) {
               this.listHeight -= this.searchInput.getHeight();
            }

            list.setHeight(this.listHeight);
            // Redraws only when the height actually changed.
            if (previousHeight != this.listHeight) {
               this.invalidate();
            }

            if (StartupThread.listBackground != null) {
               list.setBackground(StartupThread.listBackground);
            }
         }

         widgetList.setWidth(screenWidth);
         return;
      } catch (Exception ignored) {
         return;
      }
   }

   /**
    * Closes the session's sound player when the app is paused.
    */
   protected final void pauseSession() {
      this.session.closePlayer();
   }

   /**
    * Reinitialises the session's sounds on resume.
    */
   protected final void resumeSession() {
      this.session.initSounds();
   }

   /**
    * Flushes the shared cache when resources are released.
    */
   protected final void releaseResources() {
      CacheHolder.flush();
   }

   /**
    * Recomputes the list height for the new size and rebuilds the open conversation from its first
    * message, since its lines were wrapped for the old width. A shown banner popup is re-centred
    * for height h.
    */
   protected final void onSizeChanged(int w, int h) {
      ImageAnimation list = (ImageAnimation)panelStack.elementAt(3);
      this.listHeight = MainCanvas.getScreenHeight() - headerBar.getHeight() - menuPanel.getHeight() - widgetList.getHeight() - bottomBar.getHeight();
      list.setHeight(this.listHeight);
      list.setBackground(StartupThread.listBackground);
      widgetList.setWidth(w);
      this.hideTooltip();
      this.refreshHeader();
      // The chat area is cleared and its value reset so appendMessages re-adds every message.
      if (this.selectedId != -1) {
         this.chatArea.children.removeAllElements();
         this.chatArea.setValue(0);
         this.chatArea.setScrollOffset(0);
         this.appendMessages(this.session.getHistory(this.selectedId));
      }

      if (waitPopup.isShown()) {
         waitPopup.setHeight(pendingBanner.getHeight());
         waitPopup.setWidth(pendingBanner.getWidth());
         waitPopup.setPosition((this.getWidth() >> 1) - (waitPopup.getWidth() >> 1), (h - bottomBar.getHeight() >> 1) - (waitPopup.getHeight() >> 1));
      }

   }

   /**
    * On double screens the list background is the centred image when textWidth equals its width,
    * otherwise the alternative; single screens keep the current one.
    */
   protected final void chooseIcon(int textWidth) {
      if (MainCanvas.doubleScreen) {
         if (textWidth == StartupThread.listBackgroundCentred.getWidth()) {
            StartupThread.listBackground = StartupThread.listBackgroundCentred;
            return;
         }

         StartupThread.listBackground = StartupThread.listBackgroundAlt;
      }

   }

   /**
    * Called each frame with the elapsed time. It processes the session queue every fifth call,
    * then, under the visible screen's lock, updates the banner countdown, clocks, tooltip and lock
    * state.
    */
   protected final void updateTick(int elapsed) {
      if (this.frameCounter++ > 3) {
         this.session.processQueue();
         this.frameCounter = 0;
      }

      synchronized (MainCanvas.getVisibleScreen()) {
         if (waitPopup.isShown()) {
            long countdownRemaining;
            // Shows whole seconds rounded up, e.g. 1200 ms elapsed leaves 3800 ms and shows 1 + 3
            // = 4; at 5000 ms or more the label is cleared.
            if ((countdownRemaining = 5000L - (MainCanvas.clock - waitStartTime)) > 0L) {
               long seconds = 1L + countdownRemaining / 1000L;
               waitCounterText.setText(String.valueOf(seconds), -1);
            } else {
               waitCounterText.setText((String)null);
            }

            // After five seconds the cancel label switches to state 1 and gets its flag.
            if (MainCanvas.clock - waitStartTime > 5000L) {
               waitTickBar.setState(1);
               waitTickBar.addFlags(524288L);
               waitTickBar.refresh();
               waitPanel.invalidate();
            }
         }

         // Clock labels refresh only when clockTimer is due, not on every tick.
         if (clockTimer.isDue()) {
            String text = Messenger.getCurrentTimeShort();
            nameLabel.setText(text, -1);
            statusLabelA.setText(text, -1);
            statusLabelB.setText(Messenger.getCurrentTime(), -1);
         }

         // The tooltip logic runs only while the contact list is the current screen's selected
         // item, the session is not in state 1 and the canvas is unlocked; otherwise the idle time
         // resets.
         if (MainCanvas.getCurrentScreen() != null && MainCanvas.getCurrentScreen().getSelectedItem() == contactList && this.session.state != 1 && !MainCanvas.isLocked()) {
            ImageAnimation contact;
            // The tooltip opens once the selection has stayed idle for more than 2000 and no other
            // screen sits on top.
            if ((contact = contactList.getSelectedItem()) != null && idleMillis > 2000L && !tooltipPopup.isShown() && MainCanvas.getTopScreen() == null) {
               int id = contact.getValue();
               Contact contactObj = this.session.getContact(id);
               int width = screenWidth * 3 / 4;
               tooltipPopup.setWidth(width);
               // Title width starts as the popup width less two margins, e.g. 180 - 2 = 178.
               int textWidth = tooltipPopup.getWidth() - (margin << 1);
               tooltipBadge.setHidden(false);
               if (contactObj.uin < 0) {
                  tooltipBadge.setHidden(true);
               } else {
                  tooltipBadge.setText(Integer.toString(contactObj.uin), -1);
               }

               // Unless the badge carries that flag, its width plus four margins is taken from the
               // title.
               if (!tooltipBadge.hasFlags(2147483648L)) {
                  textWidth -= tooltipBadge.getWidth() + (margin << 2);
               }

               // When too little is left, the title takes the smaller of its text width and half
               // the popup less four margins, and the badge gets the rest.
               if (textWidth < 5) {
                  int titleWidth;
                  textWidth = titleWidth = Math.min(MainCanvas.stringWidth(contactObj.description, 1), (tooltipPopup.getWidth() >> 1) - (margin << 2));
                  tooltipBadge.setWidth(tooltipPopup.getWidth() - titleWidth - (margin << 2));
               }

               tooltipTitle.setText(contactObj.description, textWidth);
               // The title scrolls except for contacts with flag 1024.
               if (!contactObj.hasFlag(1024)) {
                  tooltipTitle.startAnimation();
               }

               String body = contactObj.displayName;
               int bodyHeight = 0;
               tooltipBody.children.removeAllElements();
               // The body wraps the display name to the popup width with emoticons; an empty name
               // leaves the body empty.
               if (body != null && body.length() > 0) {
                  bodyHeight = tooltipBody.appendText(body, tooltipPopup.getWidth() - (margin << 1), 0L, 0, StartupThread.emoticons, true);
               }

               // For flag 32 the last body line is marked and an extra line of text is added.
               if (contactObj.hasFlag(32)) {
                  if (tooltipBody.children != null && tooltipBody.children.size() > 0) {
                     ((ImageAnimation)tooltipBody.children.lastElement()).addFlags(1073741824L);
                  }

                  bodyHeight += tooltipBody.appendText(StartupThread.mvnoUser, tooltipPopup.getWidth() - (margin << 1), 0L, 0, null, false);
               }

               tooltipBody.setHeight(bodyHeight);
               // The popup height is the title bar plus the body, clamped so it never exceeds the
               // screen.
               if (bodyHeight > MainCanvas.getScreenHeight() - MainCanvas.skinImages[27].getHeight()) {
                  bodyHeight = MainCanvas.getScreenHeight() - MainCanvas.skinImages[27].getHeight();
               }

               tooltipPopup.setHeight(MainCanvas.skinImages[27].getHeight() + bodyHeight);
               // Horizontally centred and placed just below the selected row.
               tooltipPopup.setPosition((screenWidth >> 1) - (width >> 1), contact.getY() + contact.getHeight());
               tooltipPopup.setShown(true);
               MainCanvas.pushScreen(tooltipPopup);
               idleMillis = 0L;
            }

            // Idle time grows only while some contact is selected.
            if (contact != null) {
               idleMillis += (long)elapsed;
            }
         } else {
            idleMillis = 0L;
         }

         // While locked the session checks the lock each tick; unlocked, the hint icon stops.
         if (MainCanvas.isLocked()) {
            this.session.checkLock();
         } else {
            hintWidget.stopAnimation();
         }

      }
   }

   /**
    * Linear search for the first widget whose value equals widgetId, skipping nulls; -1 when none
    * matches or the vector is null. For id -1 it finds the selector tab at index 0.
    */
   private static int indexOfWidgetId(Vector vec, int widgetId) {
      if (vec == null) {
         return -1;
      } else {
         for(int i = 0; i < vec.size(); ++i) {
            ImageAnimation widget;
            if ((widget = (ImageAnimation)vec.elementAt(i)) != null && widget.getValue() == widgetId) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Rebuilds the status row. In the microblog group it shows the server address, last body and
    * avatar (icon 9 when none); otherwise it shows the active tab's uin, description and current
    * state icon, or blank text with no tab.
    */
   private void refreshHeader() {
      String statusMsg = null;
      if (this.session.isCurrentGroup(StartupThread.microblogLabel)) {
         separatorWidget.setText(this.session.serverAddress, -1);
         statusMsg = this.session.lastBody;
         if (this.avatarImage == null) {
            userIconWidget.children.setElementAt(StartupThread.icons[9], 0);
         } else {
            userIconWidget.children.setElementAt(this.avatarImage, 0);
         }
      } else {
         ChatTab tab;
         if ((tab = this.session.getActiveTab()) != null) {
            separatorWidget.setText(Integer.toString(tab.uin), -1);
            statusMsg = tab.description;
            setWidgetImage(userIconWidget, Messenger.getCurrentState());
         } else {
            separatorWidget.setText((String)null);
         }
      }

      // The incoming-message sender label follows the active tab's name.
      if (this.session.getActiveTab() != null) {
         placeholderText.setText(this.session.getActiveTab().name, -1);

      }

      String text;
      // The description appears only when non-empty and is cut to the width left, e.g. 240 - (16 +
      // 60 + 10 + 10) = 144.
      if ((text = statusMsg) != null && text.length() > 0) {
         descriptionRow.setHidden(false);
         descriptionText.setText(text, -1);
         int textWidth = descriptionText.getWidth();
         int totalWidth = this.getWidth() - (userIconWidget.getWidth() + separatorWidget.getWidth() + openParen.getWidth() + closeParen.getWidth());
         if (textWidth > totalWidth) {
            descriptionText.setWidth(totalWidth);
         }
      } else {
         descriptionRow.setHidden(true);
      }

      menuPanel.invalidate();
   }

   /**
    * Fills contactList with the current group's contacts. An empty group name returns at once, and
    * the tab strip is refreshed afterwards.
    */
   private void refreshContactList() {
      if (this.session.currentGroup.length() <= 0) {
         return;
      }

      Vector items = contactList.children;
      Vector entries = this.session.getContacts();
      int index = 0;
      if (entries != null) {
         for(int i = 0; i < entries.size(); ++i) {
            Contact contact;
            if ((contact = (Contact)entries.elementAt(i)) != null) {
               boolean include;
               String filter;
               // A contact with no groups appears only under the all group. Otherwise it appears
               // if it belongs to the filter, or the filter is all, its uin is positive and it is
               // not in the blocked group.
               if ((filter = this.session.currentGroup) != null) {
                  if (contact.groups == null) {
                     include = filter.equals(StartupThread.allGroup);
                  } else {
                     include = contact.groups.contains(filter) || filter.equals(StartupThread.allGroup) && contact.uin > 0 && !contact.groups.contains(StartupThread.blocked);
                  }
               } else {
                  include = false;
               }

               // Flag 64 hides a contact even when it matches.
               if (include && !contact.hasFlag(64)) {
                  ContactItem contactItem;
                  // Rows are reused in order and created only beyond the existing ones, so the
                  // list keeps its row objects between refreshes.
                  if (index >= items.size()) {
                     contactItem = ContactItem.create(contact);
                     items.addElement(contactItem);
                  } else {
                     contactItem = (ContactItem)items.elementAt(index);
                     contactItem.setContact(contact);
                  }

                  contactItem.setValue(contact.uin);
                  ++index;
               }
            }
         }
      }

      // Drops rows left from a longer earlier list.
      if (items.size() != index) {
         items.setSize(index);
         items.trimToSize();
      }

      int scrollIndex;
      // When the list shrank below the selection, selecting 0 then the last index leaves the
      // selection on the new last row.
      if ((scrollIndex = contactList.getSelectedIndex()) >= items.size() && items.size() != 0) {
         contactList.select(this, 0);
         contactList.select(this, items.size() - 1);
      }

      contactList.invalidate();
      this.refreshWidgetList();
   }

   /**
    * Syncs the tab strip with the session's histories: tab i+1 shows history i, with its icon from
    * the contact's flags and state. Tabs are reused or created as needed and the strip is cut to
    * the history count plus one.
    */
   public final void refreshWidgetList() {
      Vector events;
      if ((events = this.session.getHistories()) == null) {
         return;
      }

      boolean layoutChanged = false;

      for(int i = 0; i < events.size(); ++i) {
         ChatHistory event;
         if ((event = (ChatHistory)events.elementAt(i)).contactId != 2000000000 && event != null) {
            if (event.detached) {
               layoutChanged = true;
            }

            Contact contact = this.session.getContact(event.contactId);
            // A conversation whose contact left the list (a list imported without it) keeps its
            // tab under its number, as appendMessages shows it.
            if (contact == null) {
               contact = new Contact(event.contactId, Integer.toString(event.contactId), false);
            }

            ImageAnimation tab;
            ImageAnimation nameText;
            // Creates a tab of skin image 28 size holding an icon and a scrolling name label sized
            // to the remaining width.
            if (i >= widgetList.children.size() - 1) {
               (tab = ImageAnimation.createBox(MainCanvas.skinImages[28].getWidth() - 1, MainCanvas.skinImages[28].getHeight(), 537395201L)).setBackground(MainCanvas.skinImages[28]);
               if (!contact.hasFlag(1024)) {
                  nameText = ImageAnimation.createIcon(StartupThread.icons[6], -1, -1, 65536L);
               } else {
                  nameText = ImageAnimation.createIcon(StartupThread.placeholderImage, -1, -1, 65536L);
               }

               nameText.children.addElement(StartupThread.icons[8]);
               nameText.setTimer(pulseTimer);
               ImageAnimation widgetName;
               (widgetName = ImageAnimation.createLabel(contact.description, tab.getWidth() - nameText.getWidth(), 2097152L, 0)).setTimer(fastTimer);
               tab.children.addElement(nameText);
               tab.children.addElement(widgetName);
               widgetList.children.addElement(tab);
            } else {
               // Reuses the existing tab, updating only the name text.
               nameText = (ImageAnimation)(tab = (ImageAnimation)widgetList.children.elementAt(i + 1)).children.elementAt(0);
               ImageAnimation widgetName;
               (widgetName = (ImageAnimation)tab.children.elementAt(1)).setText(contact.description);
               tab.children.elementAt(1);
               tab.children.setElementAt(nameText, 0);
            }

            // Non-negative uins end with the placeholder image for flag 1024 or the state icon
            // otherwise, so those steps override the icon 13 set for flag 128.
            if (contact.uin >= 0) {
               if (contact.hasFlag(128)) {
                  nameText.children.setElementAt(StartupThread.icons[13], 0);
               }

               if (contact.hasFlag(1024)) {
                  nameText.children.setElementAt(StartupThread.placeholderImage, 0);
               } else {
                  setWidgetImage(nameText, contact.status);
               }
            } else if (contact.hasFlag(4)) {
               nameText.children.setElementAt(StartupThread.icons[9], 0);
            } else if (contact.hasFlag(128)) {
               nameText.children.setElementAt(StartupThread.icons[13], 0);
            } else {
               nameText.children.setElementAt(StartupThread.icons[10], 0);
            }

            tab.setValue(event.contactId);
            // A loaded history not shown as the open conversation marks activity: unread is
            // counted once and then cleared, and the tab and status icons pulse except for flag
            // 1024 contacts.
            if (this.selectedId != contact.uin && event.loaded) {
               if (event.unread) {
                  ++this.unreadCount;
                  event.unread = false;
               }

               if (!contact.hasFlag(1024)) {
                  System.out.println("test!!!");
                  nameText.startAnimation();
                  userIconWidget.startAnimation();
               }
            }
         }
      }

      // One slot per history plus the selector tab.
      widgetList.children.setSize(events.size() + 1);
      // A detached history also rebuilds the contact list, which in turn calls this method again.
      if (layoutChanged) {
         // A detached history triggers a contact-list rebuild as well.
         this.refreshContactList();
      }

   }

   /**
    * Appends the history's messages not yet shown, using the chat area's value as the count
    * already shown; e.g. value 3 with 5 messages adds messages 3 and 4, then stores 5. Clearing
    * loaded stops refreshWidgetList from treating this history as new activity.
    */
   public final void appendMessages(ChatHistory events) {
      events.loaded = false;
      ImageAnimation area = this.chatArea;
      boolean useEmoticons = true;
      Contact contact;
      // Flag 1 turns emoticons off for this contact; the outgoing label shows the description, or
      // the id when there is none.
      if ((contact = this.session.getContact(events.contactId)) != null && contact.description != null) {
         if (contact.hasFlag(1)) {
            useEmoticons = false;
         }

         this.statusText.setText(contact.description);
      } else {
         this.statusText.setText(Integer.toString(events.contactId));
      }

      for(int j = area.getValue(); j < events.messages.size(); ++j) {
         MessageRecord msg = (MessageRecord)events.messages.elementAt(j);
         // Each message starts with a header row: sender label, then its formatted time.
         ImageAnimation messageText = ImageAnimation.createLabel(ByteUtil.formatTime(msg.time), -1, 262144L, 1);
         ImageAnimation messageBox = ImageAnimation.createRow(lineHeight, 0L);
         int messageElementIndex = area.children.size();
         if (msg.outgoing) {
            messageBox.children.addElement(this.statusText);
         } else {
            messageBox.children.addElement(placeholderText);
         }

         messageBox.children.addElement(messageText);
         area.children.addElement(messageBox);

         try {
            // The text is wrapped to the screen width into further rows; a failure here leaves the
            // header without text lines.
            area.appendText(msg.text, MainCanvas.getScreenWidth(), 0L, 0, StartupThread.emoticons, useEmoticons);
         } catch (Exception ignored) {
         }

         ImageAnimation messageImage;
         // The last row is marked and made taller by skin image 39's height to separate it from
         // the next message.
         if ((messageImage = (ImageAnimation)area.children.lastElement()) != null) {
            messageImage.addFlags(1073741824L);
            messageImage.setHeight(messageImage.getHeight() + MainCanvas.skinImages[39].getHeight());
         }

         // Every row added for an incoming message gets the semi-transparent background when that
         // image exists.
         if (!msg.outgoing && StartupThread.semiTransparentImage != null) {
            for(; messageElementIndex < area.children.size(); ++messageElementIndex) {
               ((ImageAnimation)area.children.elementAt(messageElementIndex)).setBackground(StartupThread.semiTransparentImage);
            }
         }
      }

      // Scrolls to the last row; if it is not fully visible the selection moves up one, returning
      // to the last row when that leaves nothing active.
      int scrollIndex = area.children.size() - 1;
      area.select(this, scrollIndex);
      if (area.getSelectedItem() != null && !area.getSelectedItem().isFullyVisible()) {
         area.moveSelection(this, -1);
         if (area.getActiveItem() == null) {
            area.select(this, scrollIndex);
         }
      }

      area.setValue(events.messages.size());
      area.invalidate();
   }

   /**
    * Opens the tab with the given id, or returns to the contact list for -1. Returns false without
    * change when it is already selected or no tab has that id. The previous conversation's input
    * text is stored as the draft in its contact's details.
    */
   public final boolean selectWidget(int widgetId) {
      int widgetIndex;
      if (this.selectedId != widgetId && (widgetIndex = indexOfWidgetId(widgetList.children, widgetId)) != -1) {
         Contact previous;
         if (this.selectedId != -1 && (previous = this.session.getContact(this.selectedId)) != null && previous.details != null) {
            previous.details.draft = this.searchInput.getText();
         }

         this.selectedId = widgetId;
         if (widgetId != -1) {
            // The draft is restored from the history returned by getHistory, and the chat area is
            // rebuilt from the first message.
            ChatHistory chatHistory = this.session.getHistory(widgetId);
            this.searchInput.setText(chatHistory.draft);
            this.chatArea.children.removeAllElements();
            this.chatArea.setValue(0);
            this.chatArea.setScrollOffset(0);
            this.chatArea.focusChild(this, 0);
            this.appendMessages(chatHistory);
            // Conversation mode: sidebar commands, chat area in slot 3, input in slot 4 and the
            // tab highlighted.
            if ((activePanel = this.chatArea) != null) {
               this.setCommandBar(sidebarBar);
               panelStack.setElementAt(activePanel, 3);
               panelStack.setElementAt(this.searchInput, 4);
               widgetList.select(this, widgetIndex);
               ImageAnimation tab;
               ImageAnimation icon;
               // Opening a tab with that icon flag stops its pulse and lowers the unread count; at
               // 0 the status icon stops too.
               if ((icon = (ImageAnimation)(tab = (ImageAnimation)widgetList.children.elementAt(widgetIndex)).children.elementAt(0)).hasFlags(1048576L)) {
                  icon.stopAnimation();
                  --this.unreadCount;
                  if (this.unreadCount == 0) {
                     userIconWidget.stopAnimation();
                  }
               }
            }
         } else {
            // Contact list mode: main commands, contact list in slot 3, slot 4 emptied and the
            // selector tab highlighted.
            this.setCommandBar(bottomBar);
            panelStack.setElementAt(contactList, 3);
            panelStack.setElementAt(null, 4);
            widgetList.select(this, 0);
            contactList.invalidate();
            MainCanvas.setDefaultCommands();
         }

         // Every tab gets the plain background, then the selected one the highlighted image.
         for(int i = 0; i < widgetList.children.size(); ++i) {
            ((ImageAnimation)widgetList.children.elementAt(i)).setBackground(MainCanvas.skinImages[28]);
         }

         widgetList.getSelectedItem().setBackground(MainCanvas.skinImages[29]);
         this.focusChild(this, 3);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Table view for a tab, with the same selection rules as selectWidget. It reads the draft from
    * the contact's details, which must exist, and fills slot 3 with a fresh panel holding two
    * fixed labels and slot 4 with a fresh image row.
    */
   private boolean selectTableWidget(int widgetId) {
      System.out.println("wywoluje set widget");
      int widgetIndex;
      if (this.selectedId != widgetId && (widgetIndex = indexOfWidgetId(widgetList.children, widgetId)) != -1) {
         Contact previous;
         if (this.selectedId != -1 && (previous = this.session.getContact(this.selectedId)) != null && previous.details != null) {
            previous.details.draft = this.searchInput.getText();
         }

         this.selectedId = widgetId;
         if (widgetId != -1) {
            ChatHistory chatHistory = this.session.getContact(widgetId).details;
            this.searchInput.setText(chatHistory.draft);
            this.chatArea.children.removeAllElements();
            this.chatArea.setValue(0);
            this.chatArea.setScrollOffset(0);
            this.chatArea.focusChild(this, 0);
            // The chat area is only cleared here; this view never appends messages.
            if ((alternatePanel = this.chatArea) != null) {
               (alternatePanel = ImageAnimation.createPanel(-1, -1, 137472507904L)).setBackground(StartupThread.listBackground);
               altImage = ImageAnimation.createIcon(Image.createImage(screenWidth, screenHeight / 5), -1, -1, 137438953472L);
               altBar = ImageAnimation.createCommandBar(null, null, ImageAnimation.createLabel(StartupThread.menuClose, -1, 524288L, 1));
               panelStack.setElementAt(alternatePanel, 3);
               panelStack.setElementAt(altImage, 4);
               this.setCommandBar(altBar);
               widgetList.select(this, widgetIndex);
               ImageAnimation curr;
               (curr = (ImageAnimation)widgetList.children.elementAt(widgetIndex)).children.elementAt(0);
               ImageAnimation firstLine = ImageAnimation.createLabel("Test", 70, 524288L, 0);
               ImageAnimation secondLine = ImageAnimation.createLabel("Test", 70, 524288L, 0);
               alternatePanel.children.addElement(firstLine);
               alternatePanel.children.addElement(secondLine);
            }
         } else {
            this.setCommandBar(bottomBar);
            panelStack.setElementAt(contactList, 3);
            panelStack.setElementAt(null, 4);
            widgetList.select(this, 0);
            contactList.invalidate();
         }

         for(int i = 0; i < widgetList.children.size(); ++i) {
            ((ImageAnimation)widgetList.children.elementAt(i)).setBackground(MainCanvas.skinImages[28]);
         }

         widgetList.getSelectedItem().setBackground(MainCanvas.skinImages[29]);
         this.focusChild(this, 3);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sends the input text to a conversation only in session state 2 or for contacts with flag 128.
    * With no text in the input it asks for up to 1000 characters. A dispatch result of 1 puts the
    * text back in the input; any other result clears it.
    */
   private void sendTypedMessage(int widgetId) {
      Contact contact = this.session.getContact(widgetId);
      if (this.session.state == 2 || contact.hasFlag(128)) {
         String text;
         if ((text = this.searchInput.getText()) == null) {
            text = MainCanvas.showTextInput(StartupThread.menuWrite, null, 1000, 0);
         }

         if (text != null && text.length() > 0) {
            // The queue is processed first, before the new message is dispatched.
            this.session.processQueue();
            MessageRecord msg = new MessageRecord(text, widgetId, false);
            if (this.session.dispatchMessage(widgetId, msg) == 1) {
               this.searchInput.setText(text);
               return;
            }

            this.searchInput.setText((String)null);
         }
      }

   }

   /**
    * Closes a conversation tab and drops its history, then shows the contact list and rebuilds the
    * strip. An unknown contact id returns at once; a tab with that icon flag lowers the unread
    * count first.
    */
   public final void removeWidget(int widgetId) {
      Contact contact;
      if ((contact = this.session.getContact(widgetId)) == null) {
         return;
      }

      int widgetIndex;
      ImageAnimation widgetItem;
      ImageAnimation widgetIcon;
      if ((widgetIndex = indexOfWidgetId(widgetList.children, widgetId)) != -1 && (widgetIcon = (ImageAnimation)(widgetItem = (ImageAnimation)widgetList.children.elementAt(widgetIndex)).children.elementAt(0)).hasFlags(1048576L)) {
         --this.unreadCount;
         if (this.unreadCount == 0) {
            userIconWidget.stopAnimation();
         }
      }

      this.session.removeHistory(widgetId);
      this.selectWidget(-1);
      this.refreshWidgetList();
      // On platform 7 the default commands return once no conversation is left.
      if (MainCanvas.platformCode == 7 && this.session.getHistories().isEmpty()) {
         MainCanvas.setDefaultCommands();
      }

   }

   /**
    * Sends a JSON goodbye with the reason inserted as given, e.g. "wtf" gives {"goodbye":"wtf"},
    * then closes the open tab, selectedId, not widgetId.
    */
   private void sendGoodbye(int widgetId, String reason) {
      MessageRecord msg = new MessageRecord("{\"goodbye\":\"" + reason + "\"}", widgetId, false);
      this.session.dispatchMessage(widgetId, msg);
      this.removeWidget(this.selectedId);
   }

   /**
    * Removes the tooltip if shown and always resets the idle time, so a new tooltip needs another
    * full idle period.
    */
   private void hideTooltip() {
      if (tooltipPopup.isShown()) {
         tooltipPopup.setShown(false);
         MainCanvas.popScreen(tooltipPopup);
         this.invalidate();
      }

      idleMillis = 0L;
   }

   /**
    * Jumps the contact list to the first contact whose description starts with the typed letter,
    * in either case. It acts only while the contact list is active.
    */
   private void handleKeyNavigation() {
      if (this.getActiveItem() != contactList) {
         return;
      }

      int code = MainCanvas.getPendingKey();
      char targetChar = 0;
      // Letters map to lower case; digits 2 to 9 use multi-tap, and any other key, including 0 and
      // 1, leaves targetChar 0 and changes nothing.
      if ((code < 97 || code > 122) && (code < 65 || code > 90)) {
         if (code >= 50 && code <= 57) {
            // multi-tap: repeated presses of a digit key cycle through its letters
            if (this.lastDigitKey != code) {
               this.keyCycleIndex = 0;
            }

            this.lastDigitKey = code;
            int cycleSize = 3;
            // Keys 7 and 9 cycle through four letters, the others through three.
            if (code == 57 || code == 55) {
               cycleSize = 4;
            }

            // Key 2 starts at 'a' with three letters per key; keys above 7 add one for the
            // four-letter 7, e.g. key 8 gives 'a' + 18 + 1 = 't' and key 9 gives 'w'.
            char charIndex = (char)('a' + (code - 50) * 3 + this.keyCycleIndex);
            if (code > 55) {
               ++charIndex;
            }

            this.keyCycleIndex = (this.keyCycleIndex + 1) % cycleSize;
            targetChar = charIndex;
         }
      } else {
         if (code >= 97) {
            targetChar = (char)code;
         } else {
            targetChar = (char)(code + 32);
         }
      }

      if (targetChar != 0) {
         // Upper case is 32 below lower case in ASCII, so both cases of the first character match.
         char targetUpper = (char)(targetChar - 32);
         Vector list = contactList.children;
         int foundIndex = -1;

         for(int i = 0; i < list.size() && foundIndex == -1; ++i) {
            Contact contact;
            char firstChar;
            if ((contact = ((ContactItem)list.elementAt(i)).contact) != null && contact.description != null && contact.description.length() > 0 && ((firstChar = contact.description.charAt(0)) == targetChar || firstChar == targetUpper)) {
               foundIndex = i;
            }
         }

         if (foundIndex != -1) {
            contactList.select(this, foundIndex);
         }

      }
   }

   final void openLink(String data) {
      if (data == null) {
         return;
      }

      if (data.startsWith("http://")) {
         MainCanvas.openUrl(data);
      } else if (!data.startsWith("gg:") && !data.startsWith("sms:")) {
         if (data.startsWith("tel:")) {
            String phone;
            if ((phone = data.substring(data.indexOf(':') + 1, data.length())).endsWith(" ")) {
               phone = phone.substring(0, phone.length() - 1);
            }

            MainCanvas.callNumber(phone);
         } else {
            ScreenForm content;
            (content = ScreenForm.createDialog(0, 0, 0, 0, 0, ImageAnimation.createCommandBar(ImageAnimation.createLabel(MainCanvas.okLabel, -1, 524288L, 1), null, null))).addFlags(1099511627776L);
            content.setEmoticons(StartupThread.emoticons);
            content.setText(null, data);
            content.focusChild(content, 2);
            MainCanvas.showModal(content);
         }
      } else {
         // For example "sms:123@hi" gives number "123" and body "hi".
         int scheme = data.indexOf(':');
         int atSign = data.indexOf('@');
         String phone = data.substring(scheme + 1, atSign);
         String body = data.substring(atSign + 1, data.length());
         // gg: links send only the body to the session's last recipient, in state 2 with a
         // recipient set; the number is not used.
         if (data.startsWith("gg:") && this.session.state == 2 && Messenger.lastRecipient != null) {
            this.session.sendMessage(body);
         } else if (data.startsWith("sms:")) {
            MainCanvas.sendSms(phone, body);
         }
      }

   }

   /**
    * Commands 15 and 20 close the tooltip.
    */
   private void hideTooltipIfCommand(int cmdType) {
      if (cmdType == 15 || cmdType == 20) {
         this.hideTooltip();
      }
   }

   /**
    * Handles a command from a widget. It first routes by source: contact list, input, command
    * bars, tab strip, group selector, status row, header image or the open conversation panel. It
    * then applies tab navigation and any status chosen from the status menu. Command 20 is a typed
    * key, and 7 and 6 move to the previous or next tab.
    */
   protected final void onEvent(Widget _canvas, int cmdType) {
      boolean navigate = false;
      int status = Messenger.getCurrentState();
      ImageAnimation option = null;
      this.hideTooltipIfCommand(cmdType);

      if (cmdType == 20) {
         if (_canvas == contactList) {
            this.handleKeyNavigation();
         } else {
            int keyCode;
            // In the chat area, space, digits and codes 58 to 126 move focus to the input.
            if (this.getActiveItem() == this.chatArea && ((keyCode = MainCanvas.getPendingKey()) >= 58 && keyCode <= 126 || keyCode == 32 || keyCode >= 48 && keyCode <= 57)) {
               this.focus(this, this.searchInput);
            }
         }
      }

      if (_canvas == this) {
         if (cmdType == 18 || cmdType == 19) {
            this.hideTooltip();
         }
      } else if (_canvas == bottomBar) {
         // The left command opens the selected contact on the secondary screen; without a
         // selection it passes the contact for id -1.
         if (cmdType == 1) {
            int contactId = -1;
            ImageAnimation selected;
            if (this.getSelectedItem() == contactList && (selected = contactList.getSelectedItem()) != null) {
               contactId = selected.getValue();
            }

            this.contactForm.showContact(this.session.getContact(contactId));
            MainCanvas.setNextScreen(this.contactForm);
            if (MainCanvas.platformCode == 7) {
               MainCanvas.setAltCommands();
            }
         } else if (cmdType == 2 && this.session.state != 1 && Messenger.running) {
            if (this.session.isCurrentGroup(StartupThread.microblogLabel)) {
               String text;
               if ((text = MainCanvas.showTextInput(StartupThread.menuBlip, null, 160, 0)) != null) {
                  this.session.sendChatMessage(text);
               }
            } else {
               this.hideTooltip();
               commandField.setText(this.session.getCurrentDescription());

               // Choosing the history item opens the description picker and then reopens the
               // status menu, until a status or nothing is chosen.
               do {
                  if ((option = MainCanvas.showMenuFor(actionPopup, this.getCommandBar(), 262144)) == commandOption) {
                     this.showSmsMenu();
                  }
               } while(option == commandOption);
            }
         }
      } else if (_canvas == contactList) {
         ImageAnimation selected = _canvas.getSelectedItem();
         idleMillis = 0L;
         // Only items with that flag open conversations, and only on command 3.
         if (this.getSelectedItem() == contactList && selected != null && selected.hasFlags(128L)) {
            int contactId = selected.getValue();
            if (cmdType == 3) {
               Contact contact;
               // Flag 1024 contacts open in the table view. If no such tab exists yet a hello
               // payload is sent; result 1 shows an alert, otherwise a history is created and the
               // tab opened.
               if ((contact = this.session.getContact(contactId)).hasFlag(1024)) {
                  System.out.println("otwieram tabke widgeta");
                  if (!this.selectTableWidget(contactId)) {
                     MessageRecord hello = new MessageRecord("{\"hello\":\"wtf\"}", contactId, false);
                     if (this.session.dispatchMessage(contactId, hello) == 1) {
                        System.out.println("blad wysylania do bota");
                        showAlert("blad wysylania do bota");
                     } else {
                        System.out.println("wyslalo poprawnie do bota");
                        this.session.getHistory(contactId);
                        this.refreshWidgetList();
                        this.selectTableWidget(contactId);
                     }
                  }
               } else if (!this.selectWidget(contactId) && !contact.hasFlag(8)) {
                  if (contact.hasFlag(256)) {
                     this.session.handleNewContact(contact);
                  }

                  this.session.getHistory(contactId);
                  this.refreshWidgetList();
                  this.selectWidget(contactId);
               }
            }
         }

         if (cmdType == 7 || cmdType == 6) {
            navigate = true;
         }
      } else if (_canvas == this.searchInput) {
         if (cmdType == 1) {
            this.sendTypedMessage(this.selectedId);
         } else if (!this.searchInput.isEditing() && (cmdType == 7 || cmdType == 6)) {
            navigate = true;
         }
      } else if (_canvas == sidebarBar) {
         // The left command sends only when the input is not the selected item.
         if (cmdType == 1 && this.getSelectedItem() != this.searchInput) {
            this.sendTypedMessage(this.selectedId);
         } else if (cmdType == 2) {
            this.removeWidget(this.selectedId);
         }
      } else if (_canvas == altBar) {
         if (cmdType == 2) {
            this.sendGoodbye(this.selectedId, "wtf");
         }
      } else if (_canvas != activePanel && _canvas != alternatePanel || this.isBlocked()) {
         if (_canvas == optionsList) {
            // The group menu opens only in contact list mode. Item 0 is the all group, made once;
            // items from 1 are rebuilt from the roster groups and extra items cut off.
            if (cmdType == 3 && this.selectedId == -1) {
               ImageAnimation groupList;
               Vector groupItems = (groupList = (ImageAnimation)contactPopup.children.elementAt(0)).children;
               Vector groups = Messenger.rosterGroups;
               if (groupItems.size() == 0) {
                  groupItems.addElement(ImageAnimation.createItem(StartupThread.allGroup, -1, lineHeight, 2621441L, 0));
               }

               int itemIndex = 1;

               for(int groupIndex = 0; groupIndex < groups.size(); ++itemIndex) {
                  Object group = groups.elementAt(groupIndex);
                  ImageAnimation groupItem;
                  if (itemIndex >= groupItems.size()) {
                     (groupItem = ImageAnimation.createItem(group.toString(), -1, lineHeight, 2621441L, 0)).setTimer(fastTimer);
                     groupItems.addElement(groupItem);
                  } else if ((groupItem = (ImageAnimation)groupItems.elementAt(itemIndex)) != null) {
                     groupItem.setText(group.toString());
                  }

                  ++groupIndex;
               }

               groupItems.setSize(itemIndex);
               contactPopup.fitItem(groupList, -1, -1);
               if (groupList.getSelectedIndex() >= groupItems.size()) {
                  groupList.select(this, 0);
               }

               ImageAnimation chosen;
               // With no roster groups the menu is not shown; a chosen item's text becomes the
               // current group.
               if (itemIndex > 1 && (chosen = MainCanvas.showMenuFor(contactPopup, optionsList, 262144)) != null) {
                  this.session.setCurrentGroup(chosen.getText());
               }
            }
         } else if (_canvas == widgetList) {
            int contactId = -1;
            ImageAnimation current;
            if ((current = widgetList.getActiveItem()) != null) {
               contactId = current.getValue();
            }

            int currentIndex = 0;
            if (this.selectedId != -1) {
               currentIndex = indexOfWidgetId(widgetList.children, this.selectedId);
            }

            // Command 3 on the selector tab returns to the contact list, on another tab opens it,
            // and on the open tab shows its menu. Commands 15, 18 and 19 move the highlight back
            // to the open tab.
            switch(cmdType) {
               case 3:
                  if (current != null) {
                     if (contactId == -1) {
                        contactList.focusChild(this, contactList.getFocusedIndex());
                        this.selectWidget(contactId);
                        break;
                     }

                     if (this.selectedId == contactId) {
                        Contact contact = this.session.getContact(contactId);
                        ImageAnimation popup = ImageAnimation.createList(-1, 33554432L);
                        // Flag 1024 contacts get a single close item, which sends the goodbye
                        // payload.
                        if (contact.hasFlag(1024)) {
                           ImageAnimation closeOpt = ImageAnimation.createItem("Zamknij", -1, lineHeight, 524288L, 0);
                           popup.children.addElement(closeOpt);
                           popup.pack();
                           ImageAnimation chosen;
                           if ((chosen = MainCanvas.showMenuFor(ScreenForm.createMenu(0, 0, -1, -1, popup, null), (ImageAnimation)_canvas, 131072)) == closeOpt) {
                              this.sendGoodbye(contactId, "wtf");
                           }
                           break;
                        }

                        // The full menu appears only when the flag 12 test fails and the uin is
                        // positive; flag 1 offers add instead of edit.
                        if (!contact.hasFlag(12) && contact.uin > 0) {
                           ImageAnimation addOpt = ImageAnimation.createItem(StartupThread.addLabel, -1, lineHeight, 524288L, 0);
                           ImageAnimation editOpt = ImageAnimation.createItem(StartupThread.editContactLabel, -1, lineHeight, 524288L, 0);
                           if (contact.hasFlag(1)) {
                              popup.children.addElement(addOpt);
                           } else {
                              popup.children.addElement(editOpt);
                           }

                           ImageAnimation infoOpt = ImageAnimation.createItem(StartupThread.userInfoLabel + contact.description, -1, lineHeight, 524288L, 0);
                           popup.children.addElement(infoOpt);
                           ImageAnimation gameOpt = ImageAnimation.createItem(StartupThread.gamesLabel, -1, lineHeight, 524288L, 0);
                           popup.children.addElement(gameOpt);
                           ImageAnimation ignoreOpt = ImageAnimation.createItem(StartupThread.banOnLabel, -1, lineHeight, 524288L, 0);
                           popup.children.addElement(ignoreOpt);
                           ImageAnimation removeOpt = ImageAnimation.createItem(StartupThread.removeLabel, -1, lineHeight, 524288L, 0);
                           popup.children.addElement(removeOpt);
                           ImageAnimation cleanOpt = ImageAnimation.createItem(StartupThread.clean, -1, lineHeight, 524288L, 0);
                           popup.children.addElement(cleanOpt);
                           popup.pack();
                           ImageAnimation chosen;
                           if ((chosen = MainCanvas.showMenuFor(ScreenForm.createMenu(0, 0, -1, -1, popup, null), (ImageAnimation)_canvas, 131072)) == infoOpt) {
                              this.contactForm.editing = true;
                              MainCanvas.setNextScreen(this.contactForm);
                              this.contactForm.showContact(contact);
                              this.contactForm.showContactInfo();
                              break;
                           }

                           if (chosen == gameOpt) {
                              this.contactForm.editing = true;
                              MainCanvas.setNextScreen(this.contactForm);
                              this.contactForm.showContact(contact);
                              this.contactForm.showList(2);
                              break;
                           }

                           if (chosen == editOpt) {
                              this.contactForm.editing = true;
                              MainCanvas.setNextScreen(this.contactForm);
                              // editMode 2 edits an existing contact; add below uses 3.
                              MainScreen.editMode = 2;
                              this.contactForm.showContact(contact);
                              this.contactForm.editContact(contact);
                              break;
                           }

                           if (chosen == addOpt) {
                              this.contactForm.editing = true;
                              MainCanvas.setNextScreen(this.contactForm);
                              MainScreen.editMode = 3;
                              this.contactForm.showContact(contact);
                              this.contactForm.editContact(contact);
                              break;
                           }

                           // Ignore and remove ask for confirmation, then close the tab before
                           // hiding or deleting the contact.
                           if (chosen == ignoreOpt) {
                              confirmPopup.setText(null, StartupThread.blockConfirm + " " + contact.description + " ?");
                              if (MainCanvas.showModal(confirmPopup) == 1) {
                                 instance.removeWidget(contact.uin);
                                 this.session.hideContact(contact.uin);
                                 showAlert(StartupThread.unblock);
                              }
                              break;
                           }

                           if (chosen == removeOpt) {
                              confirmPopup.setText(null, StartupThread.deleteConfirm + " " + contact.description + " ?");
                              if (MainCanvas.showModal(confirmPopup) == 1) {
                                 instance.removeWidget(contact.uin);
                                 this.session.removeContact(contact);
                              }
                              break;
                           }

                           // Clear closes the tab, dropping its history, then opens an empty one
                           // for the same contact.
                           if (chosen == cleanOpt) {
                              this.removeWidget(contactId);
                              this.session.getHistory(contactId);
                              this.refreshWidgetList();
                              this.selectWidget(contactId);
                           }
                        }
                        break;
                     }

                     this.selectWidget(contactId);
                  }
                  break;
               case 15:
                  widgetList.select(this, currentIndex);
                  break;
               case 18:
                  widgetList.select(this, currentIndex);
                  break;
               case 19:
                  widgetList.select(this, currentIndex);
                  break;
               default:
                  break;
            }
         } else if (_canvas == menuPanel) {
            // Selecting the status row does what the right command does, with the menu anchored to
            // the row.
            if (cmdType == 3 && this.session.state != 1) {
               if (this.session.isCurrentGroup(StartupThread.microblogLabel)) {
                  String text;
                  if ((text = MainCanvas.showTextInput(StartupThread.menuBlip, null, 160, 0)) != null) {
                     this.session.sendChatMessage(text);
                  }
               } else {
                  this.hideTooltip();
                  commandField.setText(this.session.getCurrentDescription());

                  do {
                     if ((option = MainCanvas.showMenuFor(actionPopup, menuPanel, 131072)) == commandOption) {
                        this.showSmsMenu();
                     }
                  } while(option == commandOption);
               }
            }
         } else if (_canvas == pendingImage && pendingImage != null && cmdType == 3) {
            this.openLink(this.session.getHeaderLink());
         }
      } else {
         System.out.println("obsluguje event");
         // In the open conversation 7 and 6 move between tabs and 3 sends the input text.
         if (cmdType != 7 && cmdType != 6) {
            if (cmdType == 3) {
               this.sendTypedMessage(this.selectedId);
            }
         } else {
            navigate = true;
         }
      }

      // Moves between tabs with wrap-around: previous from index 0 goes to the last, next from the
      // last goes to the first. The reached tab then opens, in the table view for flag 1024
      // contacts, or as the contact list for the selector tab.
      if (navigate) {
         if (cmdType == 7) {
            if (widgetList.getSelectedIndex() == 0) {
               widgetList.selectLast(this);
            } else {
               widgetList.moveSelection(this, -1);
            }
         } else if (cmdType == 6) {
            if (widgetList.getSelectedIndex() == widgetList.children.size() - 1) {
               widgetList.selectFirst(this);
            } else {
               widgetList.moveSelection(this, 1);
            }
         }

         ImageAnimation currentTab;
         if ((currentTab = widgetList.getActiveItem()) != null) {
            Contact contact;
            if ((contact = this.session.getContact(currentTab.getValue())) != null) {
               if (contact.hasFlag(1024)) {
                  this.selectTableWidget(currentTab.getValue());
               } else {
                  this.selectWidget(currentTab.getValue());
               }
            } else {
               this.selectWidget(currentTab.getValue());
            }
         }
      }

      // Maps the chosen status row to a code; the description items leave the current state. The
      // call is skipped only for offline while session state is 0.
      if (option != null) {
         if (option == chattyOption) {
            status = 23;
         } else if (option == doNotDisturbOption) {
            status = 33;
         } else if (option == availableOption) {
            status = 2;
         } else if (option == busyOption) {
            status = 3;
         } else if (option == invisibleOption) {
            status = 20;
         } else if (option == offlineOption) {
            status = 1;
         }

         if (this.session.state != 0 || status != 1) {
            this.session.setStatus(status, commandField.getText(), false);
         }
      }

   }

   static {
      margin = 1;
      lineHeight = 0;
      panelStack = new Vector(5);
      pulseTimer = new FrameTimer(1000);
      fastTimer = new FrameTimer(200);
      clockTimer = new FrameTimer(60000);
      blinkTimer = new FrameTimer(600);
      idleMillis = 0L;
   }
}
