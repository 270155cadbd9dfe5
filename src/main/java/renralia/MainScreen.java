/*
 * Builds and runs the application's full-screen menu: an icon grid of commands plus forms and
 * lists for settings, accounts, contacts, directory search, registration, archives, file import
 * and export, and text views. Each screen is a Vector of widgets, normally the shared header bar,
 * the top title bar and one content panel, paired with a command bar, all built once in the
 * constructor. showScreen only queues the next screen and pushes the current one onto parallel
 * history stacks; updateLayout applies it, refills data-driven screens and stretches the content
 * panel, and goBack pops the history. onEvent maps key, fire and focus events to actions on the
 * Messenger session or the ChatScreen controller, and closeMenu returns to the chat screen.
 */
package renralia;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;
import app.ui.ScreenForm;
import app.ui.Widget;

import renralia.bluetooth.BluetoothManager;
import renralia.board.GameBoard;
import renralia.net.AddressEntry;
import renralia.storage.ByteUtil;
import renralia.storage.ChatHistory;
import renralia.storage.ChatTab;
import renralia.storage.Contact;
import renralia.storage.FileBrowser;
import renralia.storage.IndexEntry;
import renralia.storage.Messenger;

import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

final public class MainScreen extends ScreenForm {

    /**
     * When true, goBack also closes the whole menu after restoring the previous screen; closeMenu
     * sets it back to false.
     */
    boolean editing = false;

    /**
     * Chat screen the menu returns to on close; it also owns the chat area that is reused to show
     * a loaded archive.
     */
    private ChatScreen controller;
    /**
     * Messenger session that the commands read from or write to: contacts, accounts, settings,
     * connection state and archives.
     */
    private Messenger session;
    ScreenForm pendingRequest;

    /**
     * Screen requested by showScreen, goBack or showContact but not yet applied. updateLayout
     * installs it as children and then clears it, so a non-null value means a switch is pending.
     */
    private static Vector currentList = null;
    /**
     * Command bar that goes with currentList; updateLayout installs both together.
     */
    private static ImageAnimation currentItem = null;
    /**
     * List type the next list screen should build: 2 games, 3 import and export, 4 archive index,
     * 5 entries of one archive. updateLayout copies it into the tag of listView.
     */
    private static int selectedIndex = -1;
    /**
     * History of earlier screens. listStack and itemStack are pushed and popped together, one
     * screen with its command bar. indexStack gets an entry only when the screen being left is the
     * list screen, and goBack pops it only when the restored screen is the list screen, which
     * keeps the saved list types in step with the screens.
     */
    private static Stack listStack = new Stack();
    private static Stack itemStack = new Stack();
    private static Stack indexStack = new Stack();
    private static int lineHeight = 0;
    /**
     * Contact the menu acts on, set by showContact. Null means the menu was opened without a
     * contact, which changes selectionCode in onEvent and so which icons are active.
     */
    private Contact selectedContact = null;
    /**
     * Set by showContact so that the next updateLayout showing the main grid scrolls it to the top
     * and focuses blockItem; that updateLayout clears it again.
     */
    private boolean pendingReturn = false;

    /**
     * Icons of the main grid. Their tags are bit masks tested against selectionCode in onEvent; an
     * icon whose build flag is off stays null and is left out of the grid.
     */
    private static ImageAnimation chatItem;
    private static ImageAnimation dialItem;
    private static ImageAnimation addItem;
    private static ImageAnimation removeItem;
    private static ImageAnimation banItem;
    private static ImageAnimation userInfoItem;
    private static ImageAnimation editItem;
    private static ImageAnimation importExportItem;
    private static ImageAnimation archiveItem;
    private static ImageAnimation detailsItem;
    private static ImageAnimation configItem;
    private static ImageAnimation helpItem;
    private static ImageAnimation findItem;
    private static ImageAnimation closeItem;
    private static ImageAnimation extrasItem;
    private static ImageAnimation emptyItem;
    private static ImageAnimation gamesItem;
    private static ImageAnimation mgItem;
    private static ImageAnimation blockItem;
    private static ImageAnimation minItem;
    private static ImageAnimation statsItem;

    /**
     * headerBar is shared with ChatScreen. The heights of headerBar, topBar and defaultKeys decide
     * how much of the screen is left for each content panel.
     */
    private static ImageAnimation headerBar;
    private static ImageAnimation topBar;
    private static ImageAnimation contentBar;
    private static ImageAnimation defaultKeys;

    /**
     * Main screen: header, top bar and icon grid. Every three-element screen vector keeps its
     * content panel at defaultIndex, which updateLayout focuses.
     */
    private static Vector mainList = new Vector(5);
    private static int defaultIndex = 2;

    private static ImageAnimation mainMenuLabel;
    private static ImageAnimation settingsPanel;
    private static ImageAnimation nameField;
    private static ImageAnimation numberField;
    private static ImageAnimation passwordField;
    private static ImageAnimation archivesOption;
    private static ImageAnimation friendsOption;
    private static ImageAnimation showUnknownOption;
    private static ImageAnimation savePasswordOption;
    private static ImageAnimation removeProfileItem;
    private static ImageAnimation publicCatItem;
    private static ImageAnimation applyItem;

    /**
     * Account being edited in the account and public directory forms. editAccount sets it;
     * closeMenu, a save or a removal clears it.
     */
    private static ChatTab selectedSession = null;
    /**
     * How the contact form saves: 1 adds a new contact, 2 edits selectedContact, 3 takes over
     * selectedContact and creates a new contact only if the number was changed.
     */
    static int editMode = 0;

    private static Vector settingsList = new Vector(5);
    private static ImageAnimation settingsKeys;
    private static ImageAnimation settingsMenu;
    private static ImageAnimation currentAccountLabel;
    private static ImageAnimation profileItem;
    private static ImageAnimation soundsOption;
    private static ImageAnimation vibrateOption;
    private static ImageAnimation captionsOption;
    private static ImageAnimation keepUnknownOption;
    private static ImageAnimation autoLockOption;
    private static ImageAnimation lockTimeField;
    private static ImageAnimation timeZoneItem;
    private static ImageAnimation bluetoothOption;

    private static Vector optionsList = new Vector(5);
    private static ImageAnimation optionsKeys;

    /**
     * Popup with nine time-zone rows whose text and tags are rewritten each time timeZoneItem is
     * fired.
     */
    private static ScreenForm timeMenu;

    private static ImageAnimation chatMenu;
    private static ImageAnimation blipNameField;
    private static ImageAnimation blipPasswordField;
    private static ImageAnimation avatarsOption;
    private static ImageAnimation sameDescriptionOption;
    private static Vector chatList = new Vector(5);
    private static ImageAnimation chatKeys;
    private int chatMenuSize = 0;

    private static ImageAnimation safeModeMenu;
    private static Vector safeModeList = new Vector(5);

    private static ImageAnimation personEdit;
    private static ImageAnimation personNameField;
    private static ImageAnimation personNumberField;
    private static Vector personList = new Vector(5);
    private static ImageAnimation personKeys;
    private static ImageAnimation closeKeys;
    private static ImageAnimation saveKeys;

    private static ImageAnimation registerMenu;
    private static ImageAnimation passwordInput;
    private static ImageAnimation emailInput;
    private static ImageAnimation tokenInput;
    static ImageAnimation loadingBar;
    static ImageAnimation loadingText;
    private static ImageAnimation refreshItem;
    private static Vector registerList = new Vector(5);
    private static ImageAnimation registerKeys;
    /**
     * Token step of the registration, shown after the first registration form is accepted; unlike
     * the other screen vectors it is an instance field.
     */
    private Vector registerPanelList = new Vector(3);
    private static ImageAnimation registerSaveKeys;

    private static ImageAnimation contactInfoMenu;
    private static ImageAnimation ggLine;
    private static ImageAnimation ggValue;
    private static ImageAnimation nameValue;
    private static ImageAnimation descriptionItem;
    private static ImageAnimation descriptionText;
    private static ImageAnimation groupsItem;
    private static ImageAnimation groupsText;
    private static Vector infoList = new Vector(5);

    private static ImageAnimation trafficMenu;
    private static Vector dataList = new Vector(5);

    private static ImageAnimation searchMenu;
    private static ImageAnimation searchNumberField;
    private static ImageAnimation firstNameField;
    private static ImageAnimation lastNameField;
    private static ImageAnimation nickField;
    private static ImageAnimation sexMaleOption;
    private static ImageAnimation sexFemaleOption;
    private static ImageAnimation ageField;
    private static ImageAnimation toField;
    private static ImageAnimation cityField;
    private static ImageAnimation availableOnlyOption;
    private static ImageAnimation searchKeys;
    private static Vector searchList = new Vector(5);

    static ImageAnimation resultPanel;
    private static ImageAnimation resultKeys;
    private static Vector resultList = new Vector(5);

    private static ImageAnimation fileList;
    private static Vector fileListScreen = new Vector(5);
    private static ImageAnimation fileImportKeys;
    private static ImageAnimation fileExportKeys;
    private static ImageAnimation fileKeys;
    /**
     * Browser fetched from Messenger by showFiles and used by the file key handlers afterwards; it
     * is null until showFiles has run.
     */
    private FileBrowser fileBrowser;

    private static ImageAnimation accountsMenu;
    static ImageAnimation menuKeys;
    /**
     * Accounts screen; its panel keeps a fixed new-account row at index 0 followed by one row per
     * account name.
     */
    static Vector accountsList = new Vector(5);

    private static ImageAnimation listView;
    private static Vector listScreen = new Vector(3);
    private static ImageAnimation listKeys;
    /**
     * Screen that puts the controller's chat area under the shared bars, used to display a loaded
     * archive.
     */
    private static Vector chatTreeList = new Vector(3);

    private static ImageAnimation mggForm;
    static ImageAnimation mggFirstNameField;
    static ImageAnimation mggLastNameField;
    static ImageAnimation mggNickField;
    static ImageAnimation mggBirthField;
    static ImageAnimation mggCityField;
    static ImageAnimation mggSexMaleOption;
    static ImageAnimation mggSexFemaleOption;
    static Vector mggList = new Vector(3);
    static ImageAnimation mggKeys;

    /**
     * Height left for a content panel: the screen height minus the header bar, the top bar and the
     * key bar.
     */
    private int contentHeight = 0;

    private static ImageAnimation operatorHeader;
    private static ImageAnimation operatorTitle;
    static ImageAnimation operatorList;
    /**
     * Operator screen; unlike the others it has only a header and a list, so updateLayout focuses
     * index 0 on it.
     */
    static Vector operatorItems = new Vector(5);
    static ImageAnimation menuChoiceKeys;
    /**
     * Names of the listed operators, in the same order as the rows of operatorList.
     */
    private Vector operatorNames = new Vector();

    /**
     * Left and right keys of the current bar, kept only when MainCanvas.platformCode is 7, where
     * showScreen installs them as native commands.
     */
    private ImageAnimation commandLeftItem;
    private ImageAnimation commandRightItem;
    private String commandLeftLabel;
    private String commandRightLabel;

    /**
     * Builds every screen and key bar. The key bars come first because contentHeight needs the
     * height of defaultKeys, and headerBar must already exist in ChatScreen. The screen vectors
     * are static and are only appended to here, so constructing again adds more children to them.
     */
    public MainScreen() {

        controller = ChatScreen.getInstance();
        session = Messenger.getInstance();
        // The skin's line height is used throughout as the height of form rows and check boxes.
        lineHeight = StartupThread.lineHeight;

        // closeKeys has only an OK key; saveKeys and defaultKeys add a back key on the right. In
        // every command bar the left, middle and right keys are children 0, 1 and 2, which
        // showScreen and the handlers read back by index.
        closeKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuOK, -1, 524288L, 1),
                null, null);
        saveKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuOK, -1, 524288L, 1),
                null, ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));
        defaultKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuOK, -1, 524288L, 1),
                null, ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));

        headerBar = ChatScreen.headerBar;
        // topBar is as tall as its background image; mainMenuLabel inside it is the title that
        // most screens and focus events rewrite.
        topBar = ImageAnimation.row(StartupThread.topMenuImage.getHeight(), 536870912L);
        topBar.setBackground(StartupThread.topMenuImage);
        mainMenuLabel = ImageAnimation.label(StartupThread.menuMain, -1, 1179648L, 0);
        topBar.children.addElement(mainMenuLabel);
        // Example: a 320 pixel screen with a 20 pixel header, a 24 pixel top bar and 26 pixel keys
        // leaves 250 pixels for each content panel. updateLayout later recomputes this from the
        // live children.
        contentHeight = screenHeight - topBar.getHeight() - defaultKeys.getHeight() - headerBar.getHeight();

        contentBar = ImageAnimation.grid(-1, contentHeight, 137472507904L);
        contentBar.setBackground(StartupThread.listBackground);

        // the tag of each menu icon is a mask of the contexts in which it is active
        chatItem = ImageAnimation.imageItem(StartupThread.menuIcons[0], -1, -1, 655361L);
        chatItem.setText(StartupThread.chatLabel);
        // Tag 7 sets bits 1, 2 and 4: active whenever a contact is selected, under selectionCode 2
        // or 4, and through bit 1 its focus text ends with the contact's name.
        chatItem.setTag(7);

        if (StartupThread.wapOperator) {
            dialItem = ImageAnimation.imageItem(StartupThread.menuIcons[1], -1, -1, 655361L);
            dialItem.setText(StartupThread.dialLabel);
            // Tag 3 matches only code 2, a selected contact without the listed options; onEvent
            // forces code 2 for this icon when the phone-group option is present.
            dialItem.setTag(3);
        }

        addItem = ImageAnimation.imageItem(StartupThread.menuIcons[2], -1, -1, 655361L);
        addItem.setText(StartupThread.addLabel);
        // Tag 10 is bits 2 and 8: active with a contact, or with no contact when neither option is
        // present, but not under codes 4 or 16.
        addItem.setTag(10);

        removeItem = ImageAnimation.imageItem(StartupThread.menuIcons[3], -1, -1, 655361L);
        removeItem.setText(StartupThread.removeLabel);
        removeItem.setTag(3);

        banItem = ImageAnimation.imageItem(StartupThread.menuIcons[4], -1, -1, 655361L);
        banItem.setText(StartupThread.banOnLabel);
        banItem.setTag(3);

        userInfoItem = ImageAnimation.imageItem(StartupThread.menuIcons[5], -1, -1, 655361L);
        userInfoItem.setText(StartupThread.userInfoLabel);
        userInfoItem.setTag(7);

        editItem = ImageAnimation.imageItem(StartupThread.menuIcons[6], -1, -1, 655361L);
        editItem.setText(StartupThread.editContactLabel);
        editItem.setTag(3);

        importExportItem = ImageAnimation.imageItem(StartupThread.menuIcons[7], -1, -1, 655361L);
        importExportItem.setText(StartupThread.importExportLabel);
        importExportItem.setTag(10);

        if (StartupThread.plainHttp) {
            archiveItem = ImageAnimation.imageItem(StartupThread.menuIcons[8], -1, -1, 655361L);
            archiveItem.setText(StartupThread.archiveLabel);
            archiveItem.setTag(10);
        }

        detailsItem = ImageAnimation.imageItem(StartupThread.menuIcons[9], -1, -1, 655361L);
        detailsItem.setText(StartupThread.infoLabel);
        // Tag 30 covers bits 2, 4, 8 and 16, so the icon is active in every context.
        detailsItem.setTag(30);

        configItem = ImageAnimation.imageItem(StartupThread.menuIcons[10], -1, -1, 655361L);
        configItem.setText(StartupThread.configLabel);
        configItem.setTag(30);

        helpItem = ImageAnimation.imageItem(StartupThread.menuIcons[11], -1, -1, 655361L);
        helpItem.setText(StartupThread.helpLabel);
        helpItem.setTag(30);

        statsItem = ImageAnimation.imageItem(StartupThread.menuIcons[12], -1, -1, 655361L);
        statsItem.setText(StartupThread.statsLabel);
        statsItem.setTag(30);

        findItem = ImageAnimation.imageItem(StartupThread.menuIcons[13], -1, -1, 655361L);
        findItem.setText(StartupThread.findLabel);
        findItem.setTag(10);

        closeItem = ImageAnimation.imageItem(StartupThread.menuIcons[14], -1, -1, 655361L);
        closeItem.setText(StartupThread.closeLabel);
        closeItem.setTag(30);

        if (StartupThread.safeModeActive) {
            extrasItem = ImageAnimation.imageItem(StartupThread.menuIcons[15], -1, -1, 655361L);
            extrasItem.setText(StartupThread.extrasLabel);
            // Tag 14 matches codes 2, 4 and 8; only code 16, options present and no contact,
            // disables it.
            extrasItem.setTag(14);
        }

        if (StartupThread.safeMode) {
            gamesItem = ImageAnimation.imageItem(StartupThread.menuIcons[17], -1, -1, 655361L);
            gamesItem.setText(StartupThread.gamesLabel);
            // Tag 2 matches only code 2, so whenever the games list opens there is a selected
            // contact to play with.
            gamesItem.setTag(2);
            emptyItem = ImageAnimation.imageItem(StartupThread.menuIcons[16], -1, -1, 655361L);
            emptyItem.setText(StartupThread.microblogLabel);
            emptyItem.setTag(30);
        }

        minItem = ImageAnimation.imageItem(StartupThread.menuIcons[20], -1, -1, 655361L);
        minItem.setText(StartupThread.minMenu);
        minItem.setTag(30);

        mgItem = ImageAnimation.imageItem(StartupThread.menuIcons[18], -1, -1, 655361L);
        // mgItem gets no tag and is not placed in either grid.
        mgItem.setText(StartupThread.mgLabel);

        blockItem = ImageAnimation.imageItem(StartupThread.menuIcons[19], -1, -1, 655361L);
        blockItem.setText(StartupThread.blockLabel);
        blockItem.setTag(30);

        // Order of the icons, left to right and top to bottom; null entries from disabled builds
        // are skipped without using a column.
        ImageAnimation[] mainItems = new ImageAnimation[]{dialItem, chatItem, removeItem, addItem, blockItem, userInfoItem,
                    banItem, editItem, findItem, extrasItem, configItem,
                    importExportItem, statsItem, archiveItem, detailsItem, helpItem,
                    minItem, closeItem};

        // Only the first two slots of the extras grid can hold icons; the two null entries still
        // use up columns.
        ImageAnimation[] safeModeItems = new ImageAnimation[]{emptyItem, gamesItem, null, null};

        int width = StartupThread.menuIcons[0].getWidth();
        int height = StartupThread.menuIcons[0].getHeight();
        // Icons are spaced by a quarter of their width, and columns are counted over seven eighths
        // of the screen, at most four. Example: 32 pixel icons on a 176 pixel screen give spacing
        // 8 and (176 - 22) / 40 = 3 columns; on 240 pixels (240 - 30) / 40 = 5, which is capped to
        // 4.
        int spacing = width >> 2;
        int columns = Math.min((screenWidth - (screenWidth >> 3)) / (width + spacing), 4);
        // A single spacer instance is appended after every icon in every row of both grids.
        ImageAnimation spacingItem = ImageAnimation.spacer(spacing, spacing, 131072L);

        // i only advances inside the inner loop, so each pass of the outer loop builds one row
        // from the next icons until every entry is consumed.
        for (int i = 0; i < mainItems.length;) {
            ImageAnimation line = ImageAnimation.row(height + spacing, 0L);

            for (int j = 0; j < columns; j++) {

                if (i >= mainItems.length) {
                    // fill the rest of the last row
                    ImageAnimation filler = ImageAnimation.spacer((columns - j) * width + (columns - j) * spacing, height, 131072L);
                    line.children.addElement(filler);
                    break;
                }

                // a missing icon does not take a place in the row
                if (mainItems[i] == null) {
                    j--;
                } else {
                    line.children.addElement(mainItems[i]);
                    if (j < columns) {
                        line.children.addElement(spacingItem);
                    }
                }

                i++;
            }

            contentBar.children.addElement(line);
        }

        mainList.addElement(headerBar);
        mainList.addElement(topBar);
        mainList.addElement(contentBar);

        if (StartupThread.safeModeActive) {
            safeModeMenu = ImageAnimation.grid(-1, contentHeight, 137472507904L);
            safeModeMenu.setBackground(StartupThread.listBackground);

            // With 4 columns the four entries fill exactly one row and no filler is added; with 3
            // columns the second row holds only the last null entry plus a filler two columns
            // wide.
            for (int i = 0; i < safeModeItems.length;) {

                ImageAnimation line = ImageAnimation.row(height + spacing, 0L);

                for (int j = 0; j < columns; j++) {

                    if (i >= safeModeItems.length) {
                        ImageAnimation filler = ImageAnimation.spacer((columns - j) * width + (columns - j) * spacing, height, 131072L);
                        line.children.addElement(filler);
                        break;
                    }

                    // here a missing icon leaves an empty place
                    if (safeModeItems[i] != null) {
                        line.children.addElement(safeModeItems[i]);
                        if (j < columns) {
                            line.children.addElement(spacingItem);
                        }
                    }

                    i++;
                }

                safeModeMenu.children.addElement(line);
            }

            safeModeList.addElement(headerBar);
            safeModeList.addElement(topBar);
            safeModeList.addElement(safeModeMenu);
        }

        // settings

        ImageAnimation ggNumberItem = ImageAnimation.label(StartupThread.ggNumber, -1, 0L, 0);

        // Global options panel: filled from the session by updateLayout each time optionsList is
        // shown and written back by saveOptions.
        settingsMenu = ImageAnimation.panel(contentHeight, 138009378816L);
        settingsMenu.setBackground(StartupThread.listBackground);
        settingsMenu.children.addElement(ImageAnimation.label(StartupThread.activeProfile, -1, 131072L, 0));
        currentAccountLabel = ImageAnimation.label(null, -1, 131072L, 0);
        settingsMenu.children.addElement(currentAccountLabel);

        profileItem = ImageAnimation.textItem(StartupThread.selectProfile, -1, ChatScreen.lineHeight, 655360L, 0);
        settingsMenu.children.addElement(profileItem);

        soundsOption = ImageAnimation.checkBox(true, StartupThread.sounds, lineHeight, 2097152L, 0);
        settingsMenu.children.addElement(soundsOption);

        vibrateOption = ImageAnimation.checkBox(false, StartupThread.vibrate, lineHeight, 2097152L, 0);
        settingsMenu.children.addElement(vibrateOption);

        captionsOption = ImageAnimation.checkBox(true, StartupThread.captions, lineHeight, 2097152L, 0);
        settingsMenu.children.addElement(captionsOption);

        keepUnknownOption = ImageAnimation.checkBox(false, StartupThread.keepUnknown, lineHeight, 2097152L, 0);
        settingsMenu.children.addElement(keepUnknownOption);

        autoLockOption = ImageAnimation.checkBox(true, StartupThread.autolock, lineHeight, 2097152L, 0);
        settingsMenu.children.addElement(autoLockOption);

        ImageAnimation row = ImageAnimation.row(lineHeight, 0L);
        row.children.addElement(ImageAnimation.label(StartupThread.locktime, -1, 131072L, 0));

        // Lock time in seconds, at most three digits; saveOptions multiplies it by 1000 and raises
        // values below ten seconds.
        lockTimeField = ImageAnimation.textField("60", 3, TextField.NUMERIC, -1, 131072L, 0);
        row.children.addElement(lockTimeField);

        settingsMenu.children.addElement(row);

        settingsMenu.setHighlight(ChatScreen.highlight);

        timeZoneItem = ImageAnimation.textItem(StartupThread.timeZone, -1, ChatScreen.lineHeight, 655360L, 0);
        settingsMenu.children.addElement(timeZoneItem);
        applyItem = ImageAnimation.textItem(StartupThread.blipConfig, -1, ChatScreen.lineHeight, 655360L, 0);
        settingsMenu.children.addElement(applyItem);
        bluetoothOption = ImageAnimation.checkBox(true, StartupThread.chatBluetoothOption, lineHeight, 2097152L, 0);
        settingsMenu.children.addElement(bluetoothOption);

        optionsList.addElement(headerBar);
        optionsList.addElement(topBar);
        optionsList.addElement(settingsMenu);
        optionsKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuSave, -1, 524288L, 1),
                null, ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));

        // time zone selection
        ImageAnimation timeZonesItem = ImageAnimation.panel(0, 0L);
        String defaultAlias = "00:00";
        MainCanvas.stringWidth("00:00", 0);
        // Nine placeholder rows, one per hour offset from minus four to plus four; the
        // timeZoneItem handler replaces their text and tags each time the popup opens.
        for (int i = 0; i < 9; i++) {
            timeZonesItem.children.addElement(ImageAnimation.textItem(defaultAlias, -1, lineHeight, 537395201L, 0));
        }

        timeMenu = ScreenForm.createPopup(0, 0, -1, -1, timeZonesItem, null);

        // account configuration

        settingsPanel = ImageAnimation.panel(contentHeight, 138009378816L);
        settingsPanel.setBackground(StartupThread.listBackground);

        ImageAnimation line = ImageAnimation.row(lineHeight, 0L);
        line.children.addElement(ImageAnimation.label(StartupThread.userName, -1, 0L, 0));
        nameField = ImageAnimation.textField(null, 12, 0, -1, 2097152L, 0);
        line.children.addElement(nameField);
        settingsPanel.children.addElement(line);

        line = ImageAnimation.row(lineHeight, 0L);
        line.children.addElement(ggNumberItem);
        numberField = ImageAnimation.textField(null, 9, TextField.NUMERIC, -1, 2097152L, 0);
        line.children.addElement(numberField);
        settingsPanel.children.addElement(line);

        savePasswordOption = ImageAnimation.checkBox(true, StartupThread.savePassword, lineHeight, 2097152L, 0);
        settingsPanel.children.addElement(savePasswordOption);

        line = ImageAnimation.row(lineHeight, 0L);
        line.children.addElement(ImageAnimation.label(StartupThread.password, -1, 0L, 0));
        passwordField = ImageAnimation.textField(null, 16, TextField.PASSWORD, 10, 2097152L, 0);
        line.children.addElement(passwordField);
        settingsPanel.children.addElement(line);

        ImageAnimation.imageItem(StartupThread.icons[6], -1, -1, 0L);

        // archivesOption is always created because editAccount and the save handler read it, but
        // it is shown only in plainHttp builds.
        archivesOption = ImageAnimation.checkBox(false, StartupThread.archives, lineHeight, 2097152L, 0);
        if (StartupThread.plainHttp) {
            settingsPanel.children.addElement(archivesOption);
        }

        friendsOption = ImageAnimation.checkBox(false, StartupThread.friendsOnly, lineHeight, 2097152L, 0);
        settingsPanel.children.addElement(friendsOption);
        showUnknownOption = ImageAnimation.checkBox(true, StartupThread.showUnknown, lineHeight, 2097152L, 0);
        settingsPanel.children.addElement(showUnknownOption);

        if (StartupThread.mggMode) {
            // Exists only in mggMode; editAccount checks mggMode before touching it, and onEvent
            // only compares against it.
            publicCatItem = ImageAnimation.textItem(StartupThread.publicCat, -1, lineHeight, 2752512L, 0);
            settingsPanel.children.addElement(publicCatItem);
        }

        removeProfileItem = ImageAnimation.textItem(StartupThread.removeProfile, -1, lineHeight, 2752512L, 0);
        settingsPanel.children.addElement(removeProfileItem);

        settingsPanel.setHighlight(ChatScreen.highlight);

        settingsKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuSave, -1, 524288L, 1),
                null, ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));
        settingsList.addElement(headerBar);
        settingsList.addElement(topBar);
        settingsList.addElement(settingsPanel);

        // chat service settings

        chatMenu = ImageAnimation.panel(contentHeight, 138009378816L);
        chatMenu.setBackground(StartupThread.listBackground);

        line = ImageAnimation.row(lineHeight, 0L);
        line.children.addElement(ImageAnimation.label(StartupThread.blipName, -1, 0L, 0));
        blipNameField = ImageAnimation.textField(null, 25, 0, 9, 2097152L, 0);
        line.children.addElement(blipNameField);
        chatMenu.children.addElement(line);

        line = ImageAnimation.row(lineHeight, 0L);
        line.children.addElement(ImageAnimation.label(StartupThread.password, -1, 0L, 0));
        blipPasswordField = ImageAnimation.textField(null, 40, TextField.PASSWORD, 10, 2097152L, 0);
        line.children.addElement(blipPasswordField);
        chatMenu.children.addElement(line);

        avatarsOption = ImageAnimation.checkBox(false, StartupThread.getAvatars, lineHeight, 2097152L, 0);
        chatMenu.children.addElement(avatarsOption);

        sameDescriptionOption = ImageAnimation.checkBox(false, StartupThread.sameDescription, lineHeight, 2097152L, 0);
        chatMenu.children.addElement(sameDescriptionOption);
        // This is the number of fixed rows before the help text; onSizeChanged cuts the panel back
        // to this size.
        chatMenuSize = chatMenu.children.size();

        // The help text is wrapped to the screen width after the fixed rows; onSizeChanged wraps
        // it again for a new width.
        chatMenu.appendText(StartupThread.blipHelp, screenWidth, 0L, 0, null, false);

        chatKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuSave, -1, 524288L, 1),
                null, ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));
        chatMenu.setHighlight(ChatScreen.highlight);
        chatList.addElement(headerBar);
        chatList.addElement(topBar);
        chatList.addElement(chatMenu);

        // registration

        registerMenu = ImageAnimation.panel(contentHeight, 138009378816L);
        registerMenu.setBackground(StartupThread.listBackground);

        ImageAnimation passwordLine = ImageAnimation.row(lineHeight, 0L);
        passwordLine.children.addElement(ImageAnimation.label(StartupThread.password, -1, 0L, 0));
        passwordInput = ImageAnimation.textField(null, 16, TextField.PASSWORD, 10, 2097152L, 0);
        passwordLine.children.addElement(passwordInput);

        ImageAnimation emailLine = ImageAnimation.row(lineHeight, 0L);
        emailLine.children.addElement(ImageAnimation.label(StartupThread.email, -1, 0L, 0));
        emailInput = ImageAnimation.textField(null, 64, TextField.EMAILADDR, 15, 2097152L, 0);
        emailLine.children.addElement(emailInput);

        refreshItem = ImageAnimation.textItem(StartupThread.refreshLabel, -1, lineHeight, 655360L, 0);

        ImageAnimation tokenLine = ImageAnimation.row(lineHeight, 0L);
        tokenLine.children.addElement(ImageAnimation.label(StartupThread.tokenFromPicture, -1, 0L, 0));
        tokenInput = ImageAnimation.textField(null, 8, 0, -1, 2097152L, 0);
        tokenLine.children.addElement(tokenInput);

        registerMenu.children.addElement(passwordLine);
        registerMenu.children.addElement(emailLine);

        // loadingBar and loadingText are package-visible statics. The handlers in this class show
        // the text and hide the bar each time a new token is requested.
        loadingBar = ImageAnimation.imageItem(null, -1, -1, 131072L);
        loadingText = ImageAnimation.label(StartupThread.loadingToken, -1, 131072L, 0);

        registerList.addElement(headerBar);
        registerList.addElement(topBar);
        registerList.addElement(registerMenu);
        registerKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuOK, -1, 524288L, 1),
                null, ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));
        registerSaveKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuOK, -1, 524288L, 1),
                null, ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));

        // The token form stacks the loading text, the token image, a gap of one fiftieth of the
        // screen height, the token input and the refresh row.
        ImageAnimation tokenForm = ImageAnimation.panel(contentHeight, 138009378816L);
        tokenForm.setBackground(StartupThread.listBackground);
        tokenForm.children.addElement(loadingText);
        tokenForm.children.addElement(loadingBar);
        tokenForm.children.addElement(ImageAnimation.spacer(1, screenHeight / 50, 0L));
        tokenForm.children.addElement(tokenLine);
        tokenForm.children.addElement(refreshItem);

        registerPanelList.addElement(headerBar);
        registerPanelList.addElement(topBar);
        registerPanelList.addElement(tokenForm);

        // contact details

        contactInfoMenu = ImageAnimation.panel(contentHeight, 138009378816L);
        contactInfoMenu.setBackground(StartupThread.listBackground);

        ggValue = ImageAnimation.label(null, -1, 0L, 0);
        nameValue = ImageAnimation.label(null, -1, 0L, 0);
        descriptionText = ImageAnimation.panel(lineHeight, 0L);

        ggLine = ImageAnimation.row(lineHeight, 0L);
        ggLine.children.addElement(ImageAnimation.label(StartupThread.ggNumber + ": ", -1, 0L, 1));
        ggLine.children.addElement(ggValue);
        contactInfoMenu.children.addElement(ggLine);
        line = ImageAnimation.row(lineHeight, 0L);
        line.children.addElement(ImageAnimation.label(StartupThread.nick + ": ", -1, 0L, 1));
        line.children.addElement(nameValue);
        contactInfoMenu.children.addElement(line);
        descriptionItem = ImageAnimation.label(StartupThread.menuDescription, -1, 131072L, 1);
        contactInfoMenu.children.addElement(descriptionItem);
        contactInfoMenu.children.addElement(descriptionText);
        groupsItem = ImageAnimation.label(StartupThread.groups, -1, 131072L, 1);
        groupsText = ImageAnimation.panel(lineHeight, 536870912L);
        contactInfoMenu.children.addElement(groupsItem);
        contactInfoMenu.children.addElement(groupsText);

        infoList.addElement(headerBar);
        infoList.addElement(topBar);
        infoList.addElement(contactInfoMenu);

        // plain text view

        trafficMenu = ImageAnimation.panel(contentHeight, 142304346112L);
        trafficMenu.setBackground(StartupThread.listBackground);

        dataList.addElement(headerBar);
        dataList.addElement(topBar);
        dataList.addElement(trafficMenu);

        // public directory search

        searchMenu = ImageAnimation.panel(contentHeight, 138009378816L);
        searchMenu.setBackground(StartupThread.listBackground);

        line = ImageAnimation.row(lineHeight, 0L);
        searchNumberField = ImageAnimation.textField(null, 9, TextField.NUMERIC, 10, 2097152L, 0);
        line.children.addElement(ggNumberItem);
        line.children.addElement(searchNumberField);
        searchMenu.children.addElement(line);

        line = ImageAnimation.row(lineHeight, 0L);
        firstNameField = ImageAnimation.textField(null, 64, 0, 10, 2097152L, 0);
        line.children.addElement(ImageAnimation.label(StartupThread.firstName, -1, 0L, 0));
        line.children.addElement(firstNameField);
        searchMenu.children.addElement(line);

        line = ImageAnimation.row(lineHeight, 0L);
        lastNameField = ImageAnimation.textField(null, 64, 0, 10, 2097152L, 0);
        line.children.addElement(ImageAnimation.label(StartupThread.surname, -1, 0L, 0));
        line.children.addElement(lastNameField);
        searchMenu.children.addElement(line);

        line = ImageAnimation.row(lineHeight, 0L);
        nickField = ImageAnimation.textField(null, 64, 0, 10, 2097152L, 0);
        line.children.addElement(ImageAnimation.label(StartupThread.nick, -1, 0L, 0));
        line.children.addElement(nickField);
        searchMenu.children.addElement(line);

        sexMaleOption = ImageAnimation.checkBox(false, StartupThread.sexMale, lineHeight, 524288L, 0);
        searchMenu.children.addElement(sexMaleOption);

        sexFemaleOption = ImageAnimation.checkBox(false, StartupThread.sexFemale, lineHeight, 524288L, 0);
        searchMenu.children.addElement(sexFemaleOption);

        line = ImageAnimation.row(lineHeight, 0L);
        ageField = ImageAnimation.textField(null, 3, TextField.NUMERIC, -1, 2097152L, 0);
        line.children.addElement(ImageAnimation.label(StartupThread.ageFrom, -1, 0L, 0));
        line.children.addElement(ageField);
        searchMenu.children.addElement(line);

        line = ImageAnimation.row(lineHeight, 0L);
        toField = ImageAnimation.textField(null, 3, TextField.NUMERIC, -1, 2097152L, 0);
        line.children.addElement(ImageAnimation.label(StartupThread.toLabel, -1, 0L, 0));
        line.children.addElement(toField);
        searchMenu.children.addElement(line);

        line = ImageAnimation.row(lineHeight, 0L);
        cityField = ImageAnimation.textField(null, 64, 0, 10, 2097152L, 0);
        line.children.addElement(ImageAnimation.label(StartupThread.city, -1, 0L, 0));
        line.children.addElement(cityField);
        searchMenu.children.addElement(line);

        availableOnlyOption = ImageAnimation.checkBox(false, StartupThread.availableOnly, lineHeight, 524288L, 0);
        searchMenu.children.addElement(availableOnlyOption);

        searchKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.findLabel, -1, 524288L, 1),
                null,
                ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));

        searchMenu.setHighlight(ChatScreen.highlight);

        searchList.addElement(headerBar);
        searchList.addElement(topBar);
        searchList.addElement(searchMenu);

        // public directory entry of the account
        if (StartupThread.mggMode) {

            // Public directory entry of the account, built only in mggMode; labeledField rows
            // expose their text field through getField.
            mggForm = ImageAnimation.panel(contentHeight, 138009378816L);
            mggForm.setBackground(StartupThread.listBackground);

            mggFirstNameField = ImageAnimation.labeledField(StartupThread.firstName, null, 64, 0, 10, -1, lineHeight, 2097152L, 0);
            mggForm.children.addElement(mggFirstNameField);

            mggLastNameField = ImageAnimation.labeledField(StartupThread.surname, null, 64, 0, 10, -1, lineHeight, 2097152L, 0);
            mggForm.children.addElement(mggLastNameField);

            mggNickField = ImageAnimation.labeledField(StartupThread.nick, null, 64, 0, 10, -1, lineHeight, 2097152L, 0);
            mggForm.children.addElement(mggNickField);

            mggBirthField = ImageAnimation.labeledField("Rok urodzenia", null, 4, TextField.NUMERIC, 10, -1, lineHeight, 2097152L, 0);
            mggForm.children.addElement(mggBirthField);

            mggCityField = ImageAnimation.labeledField(StartupThread.city, null, 64, 0, 10, -1, lineHeight, 2097152L, 0);
            mggForm.children.addElement(mggCityField);

            mggSexMaleOption = ImageAnimation.checkBox(false, StartupThread.sexMale, lineHeight, 524288L, 0);
            mggForm.children.addElement(mggSexMaleOption);

            mggSexFemaleOption = ImageAnimation.checkBox(false, StartupThread.sexFemale, lineHeight, 524288L, 0);
            mggForm.children.addElement(mggSexFemaleOption);

            mggKeys = ImageAnimation.commandBar(
                    ImageAnimation.label(StartupThread.menuSave, -1, 524288L, 1),
                    null, ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));

            mggList.addElement(headerBar);
            mggList.addElement(topBar);
            mggList.addElement(mggForm);
        }

        // search results

        resultPanel = ImageAnimation.panel(contentHeight, 137472507904L);
        resultPanel.setBackground(StartupThread.listBackground);

        // The left key asks for more results and the right key queues the main grid; onEvent has
        // no handler for the middle key.
        resultKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.moreResultsLabel, -1, 524288L, 1),
                ImageAnimation.label(StartupThread.addLabel, -1, 524288L, 1),
                ImageAnimation.label(StartupThread.menuCancel, -1, 524288L, 1));
        resultList.addElement(headerBar);
        resultList.addElement(topBar);
        resultList.addElement(resultPanel);

        // operator selection

        operatorHeader = ImageAnimation.row(StartupThread.topMenuImage.getHeight(), 536870912L);
        operatorHeader.setBackground(StartupThread.topMenuImage);
        operatorTitle = ImageAnimation.label("Wybierz operatora", -1, 1179648L, 0);
        operatorHeader.children.addElement(operatorTitle);
        // The operator list takes its height from the controller rather than from contentHeight.
        operatorList = ImageAnimation.panel(controller.getContentHeight(), 137472507904L);
        operatorList.setBackground(StartupThread.listBackground);

        operatorItems.addElement(operatorHeader);
        operatorItems.addElement(operatorList);

        // signed builds show a different operator list
        int isCombo = 0;
        if (MainCanvas.getMidlet().getAppProperty("MIDlet-Jar-RSA-SHA1") != null) {
            isCombo = 1;
        }
        // Example: with the signature attribute present comboIdent becomes "c", so only operator
        // rows whose third column is "c" are listed; otherwise only rows marked "nc".
        String comboIdent = "nc";
        if (isCombo == 1) {
            comboIdent = "c";
        }

        // Only operators whose third column matches the build kind are listed. operatorNames keeps
        // their names in the same order as the rows, so a row index maps to a name.
        for (int i = 0; i < StartupThread.operators.length; i++) {
            if (StartupThread.operators[i][2].equals(comboIdent)) {

                ImageAnimation operator = ImageAnimation.textItem(StartupThread.operators[i][0], screenWidth,
                        ChatScreen.lineHeight, 539492352L, 0);
                operatorList.children.addElement(operator);
                operatorNames.addElement(StartupThread.operators[i][0]);
            }
        }

        // Key bar with no left key: select in the middle and back on the right.
        menuChoiceKeys = ImageAnimation.commandBar(null,
                ImageAnimation.label(StartupThread.menuSelect, -1, 524288L, 1),
                ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));

        // file browser

        fileList = ImageAnimation.panel(contentHeight, 137472507904L);
        fileList.setBackground(StartupThread.listBackground);

        fileListScreen.addElement(headerBar);
        fileListScreen.addElement(topBar);
        fileListScreen.addElement(fileList);
        // The import bar confirms a file with its left key; the export bar saves into the current
        // folder.
        fileImportKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuOK, -1, 524288L, 1),
                null,
                ImageAnimation.label(StartupThread.menuCancel, -1, 524288L, 1));
        fileExportKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuSave, -1, 524288L, 1),
                null,
                ImageAnimation.label(StartupThread.menuCancel, -1, 524288L, 1));
        fileKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuSave, -1, 524288L, 1),
                null,
                ImageAnimation.label(StartupThread.menuCancel, -1, 524288L, 1));

        // accounts

        accountsMenu = ImageAnimation.panel(contentHeight, 137472507904L);
        accountsMenu.setBackground(StartupThread.listBackground);

        // Fixed first row of the accounts panel; updateLayout trims the panel back to this single
        // row before appending the account names.
        ImageAnimation newAccountItem = ImageAnimation.textItem(StartupThread.newAccount, screenWidth,
                ChatScreen.lineHeight, 539492352L, 0);
        accountsMenu.children.addElement(newAccountItem);

        accountsList.addElement(headerBar);
        accountsList.addElement(topBar);
        accountsList.addElement(accountsMenu);

        // Accounts key bar: edit on the left, select in the middle, and a right key that
        // updateLayout relabels between back and close.
        menuKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuEdit, -1, 524288L, 1),
                ImageAnimation.label(StartupThread.menuSelect, -1, 524288L, 1),
                ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));

        // generic list

        listView = ImageAnimation.panel(contentHeight, 137472507904L);
        listView.setBackground(StartupThread.listBackground);

        listScreen.addElement(headerBar);
        listScreen.addElement(topBar);
        listScreen.addElement(listView);

        // refreshList sets the labels of these keys for each list type; the right key always reads
        // back.
        listKeys = ImageAnimation.commandBar(
                ImageAnimation.label(null, -1, 524288L, 1),
                ImageAnimation.label(null, -1, 524288L, 1),
                ImageAnimation.label(null, -1, 524288L, 1));

        // contact edit

        personEdit = ImageAnimation.panel(contentHeight, 138009378816L);
        personEdit.setBackground(StartupThread.listBackground);

        // Only the text fields of the contact form are kept; editContact and the personKeys
        // handler read and write them.
        ImageAnimation personNameItem = ImageAnimation.labeledField(StartupThread.userName, null, 32, 0, 10, -1, lineHeight, 2097152L, 0);
        personNameField = personNameItem.getField();
        personEdit.children.addElement(personNameItem);

        ImageAnimation personNumberItem = ImageAnimation.labeledField(StartupThread.ggNumber, null, 9, TextField.NUMERIC, 10, -1, lineHeight, 2097152L, 0);
        personNumberField = personNumberItem.getField();
        personEdit.children.addElement(personNumberItem);

        personKeys = ImageAnimation.commandBar(
                ImageAnimation.label(StartupThread.menuOK, -1, 524288L, 1),
                null, ImageAnimation.label(StartupThread.menuBack, -1, 524288L, 1));

        personList.addElement(headerBar);
        personList.addElement(topBar);
        personList.addElement(personEdit);

        // Archive viewer: controller.chatArea is placed under the shared bars.
        chatTreeList.addElement(headerBar);
        chatTreeList.addElement(topBar);
        chatTreeList.addElement(controller.chatArea);
        // The main grid is installed directly rather than through showScreen, so the history
        // stacks start empty and goBack from here returns to the same grid.
        children = mainList;
        setCommands(defaultKeys);
    }

    /**
     * Writes one row of listView at position, reusing the widget already there. The row is
     * replaced in place, or appended when position equals the row count; a larger position builds
     * a row that is returned but not attached. Example: with 2 rows, position 2 appends and
     * position 5 does not. refreshList only asks for the next free position, so the rows stay
     * contiguous.
     */
    private ImageAnimation setListItem(int position, String text, int id) {

        Widget list = listView;
        ImageAnimation labelItem = (ImageAnimation) (list.children != null && position >= 0 && position < list.children.size()
                ? list.children.elementAt(position) : null);

        if (labelItem == null) {
            labelItem = ImageAnimation.textItem(text, screenWidth, lineHeight, 539492352L, 0);
        } else {
            labelItem.setText(text);
        }

        // The tag is what onEvent reads for the chosen row: a game index, an option number, a
        // contact id or an archive record id.
        labelItem.setTag(id);
        labelItem.setColor(MainCanvas.getListColor());

        if (list.children != null) {
            if (position < list.children.size()) {
                list.children.setElementAt(labelItem, position);
            } else if (position == list.children.size()) {
                list.children.addElement(labelItem);
            }
        }
        return labelItem;
    }

    /**
     * Rebuilds listView for the list type held in its tag, sets the key labels and the title, then
     * truncates rows left from a longer previous list and selects the first row or, in the archive
     * index, the current archive contact.
     */
    private void refreshList() {

        // the tag of the list view tells which list is shown
        int collectionType = listView.getTag();
        String archiveTitle = StartupThread.menuMain;
        // Row selected afterwards; stays 0 unless the archive index finds the contact set by
        // setArchiveUin.
        int scrollToIndex = 0;
        int position = 0;

        ImageAnimation leftKey = (ImageAnimation) listKeys.children.elementAt(0);
        ImageAnimation middleKey = (ImageAnimation) listKeys.children.elementAt(1);
        ImageAnimation rightKey = (ImageAnimation) listKeys.children.elementAt(2);

        rightKey.setLabel(StartupThread.menuBack, -1);

        // The list tag selects the content: 2 is the games, 3 the import and export choices, 4
        // the archive index with one row per contact, and 5 the entries of one archive.
        switch (collectionType) {

            case 2: {

                Vector gameNames = GameBoard.getFullNames();

                for (int i = 0; i < gameNames.size(); i++) {
                    String gameName = (String) gameNames.elementAt(i);

                    if (gameName != null) {
                        // The tag is the index in the full list of names with nulls counted, so
                        // GameBoard.getFullNameAt with this tag returns the same name.
                        setListItem(position, gameName, i);
                        position++;
                    }
                }

                if (selectedContact != null) {

                    mainMenuLabel.setLabel(StartupThread.playLabel
                            + " " + StartupThread.withLabel + " "
                            + selectedContact.description, -1);
                    topBar.repaint();
                }

                leftKey.setLabel(StartupThread.menuOK, -1);
                middleKey.setText(null);
                break;
            }

            // Four fixed rows; their tags 0 import from server, 1 import from file, 2 export to
            // server and 3 export to file are the option numbers onEvent switches on.
            case 3: {

                archiveTitle = StartupThread.importExportLabel;
                position++;
                setListItem(0, StartupThread.importServerLabel, 0);
                position++;
                setListItem(1, StartupThread.importFileLabel, 1);
                position++;
                setListItem(2, StartupThread.exportServerLabel, 2);
                position++;
                setListItem(3, StartupThread.exportFileLabel, 3);

                leftKey.setLabel(StartupThread.menuOK, -1);
                middleKey.setText(null);
                break;
            }

            // Example: if the archive uin is 1234 and its entry is the third non-null one,
            // scrollToIndex becomes 2. Senders not in the contact list are listed by number.
            case 4: {

                archiveTitle = StartupThread.archiveLabel;
                int senderNumber = session.getArchiveUin();
                Vector archiveIndex;

                if ((archiveIndex = Messenger.getArchiveIndex()) != null) {

                    for (int i = 0; i < archiveIndex.size(); i++) {

                        IndexEntry entry = (IndexEntry) archiveIndex.elementAt(i);

                        if (entry != null) {

                            if (entry.contactId == senderNumber) {
                                scrollToIndex = position;
                            }
                            Contact sender = session.findContact(entry.contactId);
                            String senderName;

                            if (sender != null) {
                                senderName = sender.description;
                            } else {
                                senderName = String.valueOf(entry.contactId);
                            }
                            setListItem(position++, senderName, entry.contactId);
                        }
                    }
                } else {

                    // goBack only queues the previous screen. When this runs from updateLayout,
                    // that screen is installed right after refreshList returns, so the empty index
                    // is never displayed.
                    ChatScreen.showAlert(StartupThread.archiveEmpty);
                    goBack();
                }

                leftKey.setLabel(StartupThread.menuWrite, -1);
                middleKey.setText(null);
                break;
            }

            // Entries of the archive chosen by setArchiveUin, one row per record labelled with its
            // date; the tag is the record id later passed to loadArchive or deleteArchiveEntry.
            case 5: {

                archiveTitle = StartupThread.archiveLabel;

                Vector archiveList;

                if ((archiveList = session.getArchiveEntries()) != null) {

                    for (int i = 0; i < archiveList.size(); i++) {

                        IndexEntry entry = (IndexEntry) archiveList.elementAt(i);

                        if (entry != null) {
                            setListItem(position++, ByteUtil.formatDate(entry.timestamp), entry.recordId);
                        }
                    }
                }

                leftKey.setLabel(StartupThread.menuWrite, -1);
                middleKey.setText(null);
                break;
            }

            default:
                break;
        }

        mainMenuLabel.setLabel(archiveTitle, -1);
        topBar.repaint();

        // Drops rows left over from a longer earlier list; position is the number of rows written
        // above.
        listView.children.setSize(position);
        listView.setScroll(0);
        listView.select(this, scrollToIndex);
        listView.setHighlight(ChatScreen.highlight);
    }

    public final void showList(int listType) {
        // Only records which list to build; updateLayout copies the value into the list tag and
        // then calls refreshList.
        selectedIndex = listType;
        showScreen(listScreen, listKeys);
    }

    /**
     * Makes account the session's account and reconnects. The question appears only while an
     * account is active, that is when getActiveUin is not negative; with none the switch happens
     * at once. Any answer other than 1 leaves everything unchanged. closeMenu runs before the
     * reconnect, so the chat screen is shown while it connects.
     */
    private void switchAccount(ChatTab account) {

        ChatScreen.confirmPopup.setMessage(null, StartupThread.switchAccountQuestion);

        if (session.getActiveUin() < 0 || MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {

            session.setAccount(account);

            closeMenu();
            session.disconnect();
            session.connect();
        }
    }

    /**
     * Choosing the active account again, compared by uin, only closes the menu without
     * reconnecting.
     */
    private void selectAccount(ChatTab account) {

        if (session.getActiveUin() == account.uin) {
            closeMenu();
            return;
        }
        switchAccount(account);
    }

    public final void showRegistration() {
        showScreen(registerList, registerKeys);
    }

    /**
     * Opens the account edit form; the account stays selected while it is edited.
     */
    public final void editAccount(ChatTab account) {

        if (account == null) {
            return;
        }
        // Stays the target of the settingsKeys, removeProfileItem, publicCatItem and mggKeys
        // handlers until one of them or closeMenu clears it.
        selectedSession = account;

        String sessionUin = "";
        try {
            // An account without a positive uin, such as a new one, gets an empty number field.
            if (account.uin > 0) {
                sessionUin = Integer.toString(account.uin);
            }
        } catch (Exception e) {
        }

        numberField.setText(sessionUin);
        nameField.setText(account.name);
        archivesOption.setChecked(account.archives);
        friendsOption.setChecked(account.friendsOnly);
        showUnknownOption.setChecked(account.showUnknown);
        savePasswordOption.setChecked(account.savePassword);
        passwordField.setText(account.getPassword());

        if (StartupThread.mggMode) {

            mggBirthField.getField().setText(account.age);
            mggCityField.getField().setText(account.city);
            mggFirstNameField.getField().setText(account.firstName);
            mggSexMaleOption.setChecked(false);
            mggSexFemaleOption.setChecked(false);

            // Gender 1 checks the male box and 2 the female box; any other value leaves both
            // clear, which the mggKeys handler will not accept.
            if (account.gender == 1) {
                mggSexMaleOption.setChecked(true);
            } else if (account.gender == 2) {
                mggSexFemaleOption.setChecked(true);
            }

            mggLastNameField.getField().setText(account.lastName);
            mggNickField.getField().setText(account.nickname);
        }

        if (StartupThread.mggMode) {

            // The directory entry can be edited only while session.state is 2, the state the
            // other handlers also require before server requests; otherwise the item is hidden.
            if (session.state == 2) {
                publicCatItem.setHidden(false);
            } else {
                publicCatItem.setHidden(true);
            }
        }

        // The title is set after showScreen because showScreen only queues the switch and
        // updateLayout does not retitle this screen.
        showScreen(settingsList, settingsKeys);
        mainMenuLabel.setLabel(StartupThread.editAccountTitle, -1);
        topBar.repaint();
    }

    /**
     * Fills the contact form from contact and queues it; how it saves is decided by editMode,
     * which the caller sets first. The number field stays empty for a contact whose uin is not
     * positive, and the title reads add for modes 1 and 3 and edit for mode 2.
     */
    public final void editContact(Contact contact) {

        String personUin = null;

        if (contact.uin > 0) {
            personUin = Integer.toString(contact.uin);
        }

        personNumberField.setText(personUin);
        personNameField.setText(contact.description);

        String title = StartupThread.addLabel;

        if (editMode == 2) {
            title = StartupThread.editContactLabel;
        }

        mainMenuLabel.setLabel(title, -1);
        topBar.repaint();

        showScreen(personList, personKeys);
    }

    /**
     * Shows str as wrapped, read-only text on trafficMenu with only an OK key.
     */
    private void showText(String str) {

        // A null argument wraps the text already stored on the panel again; onSizeChanged relies on
        // this.
        if (str == null) {
            str = trafficMenu.getText();
        }

        trafficMenu.setText(str);
        // Old lines are removed before wrapping, so each call replaces the text instead of adding
        // to it.
        trafficMenu.children.removeAllElements();
        trafficMenu.appendText(str, screenWidth, 0L, 0, null, false);
        trafficMenu.select(this, 0);
        showScreen(dataList, closeKeys);
    }

    /**
     * Fills the details screen from selectedContact and does nothing without one. Rows for missing
     * data are hidden rather than removed, so the panel keeps a fixed order of children.
     * onSizeChanged calls it again to wrap the text at a new width.
     */
    public final void showContactInfo() {

        if (selectedContact == null) {
            return;
        }

        nameValue.setLabel(selectedContact.description, -1);

        if (selectedContact.uin > 0) {

            String userGG = Integer.toString(selectedContact.uin);

            // Example: uin 1234 with remoteIp 5678 shows "1234, 5678"; a remoteIp of zero or less
            // shows only the uin.
            if (selectedContact.remoteIp > 0) {
                userGG += ", " + Integer.toString(selectedContact.remoteIp);
            }

            ggValue.setLabel(userGG, -1);
            ggLine.setHidden(false);
        } else {
            ggLine.setHidden(true);
        }

        descriptionText.children.removeAllElements();
        String description = selectedContact.displayName;
        int descriptionHeight = 0;

        if (description != null && description.length() > 0) {
            descriptionItem.setHidden(false);
            // Wrapped heights are summed so the description panel can be sized to exactly its
            // lines, including the extra text added below for flag 32.
            descriptionHeight = descriptionText.appendText(description, screenWidth, 0L, 0, StartupThread.emoticons, true);
        } else {
            descriptionItem.setHidden(true);
        }

        // Contacts with flag 32 get the mvnoUser text after their description; the last existing
        // line is first given an extra flag.
        if (selectedContact.hasFlag(32)) {

            if (descriptionText.children != null && descriptionText.children.size() > 0) {

                ((ImageAnimation) descriptionText.children.lastElement()).addFlag(1073741824L);
            }

            descriptionHeight += descriptionText.appendText(StartupThread.mvnoUser, screenWidth, 0L, 0, null, false);
        }
        descriptionText.setHeight(descriptionHeight);
        groupsText.children.removeAllElements();

        if (selectedContact.groups != null && selectedContact.groups.size() > 0) {

            // Example: groups "Work" and "Family" are shown as "Work, Family".
            String groupList = (String) selectedContact.groups.elementAt(0);

            for (int i = 1; i < selectedContact.groups.size(); i++) {

                groupList += ", " + selectedContact.groups.elementAt(i);
            }

            groupsText.setHidden(false);
            int groupHeight = groupsText.appendText(groupList, screenWidth, 0L, 0, null, false);
            groupsText.setHeight(groupHeight);
            groupsItem.setHidden(false);
        } else {
            groupsItem.setHidden(true);
            groupsText.setHidden(true);
        }

        mainMenuLabel.setLabel(StartupThread.userInfoLabel + " " + selectedContact.description, -1);
        topBar.repaint();
        showScreen(infoList, closeKeys);
    }

    /**
     * Fills the chat service form from the session. The stored password bytes are decoded with the
     * same key number the chatKeys handler passes to encodeText; the two must stay equal for a
     * saved password to read back.
     */
    private void showBlipSettings() {

        blipNameField.setText(session.serverAddress);
        blipPasswordField.setText(Messenger.decodeText(session.passwordBytes, 2345345));
        avatarsOption.setChecked(Messenger.avatarsEnabled);
        sameDescriptionOption.setChecked(session.chatActive);
        showScreen(chatList, chatKeys);
    }

    /**
     * Sends a directory query built from the search form and returns what session.search returns;
     * nextPage asks for the following page of the same query. Male gives sex 2, female 1, neither
     * 0. The three numbers are parsed in one try block, so once a parse throws, the ones after it
     * stay 0.
     */
    private boolean search(boolean nextPage) {

        int sex = 0;

        if (sexMaleOption.isChecked()) {
            sex = 2;
        } else if (sexFemaleOption.isChecked()) {
            sex = 1;
        }

        int uin = 0;
        int ageFrom = 0;
        int ageTo = 0;

        try {
            uin = ByteUtil.parseInt(searchNumberField.getText());
            ageFrom = ByteUtil.parseInt(ageField.getText());
            ageTo = ByteUtil.parseInt(toField.getText());
        } catch (Exception e) {
        }

        return session.search(
                firstNameField.getText(),
                uin,
                lastNameField.getText(),
                nickField.getText(),
                cityField.getText(),
                sex, ageFrom, ageTo,
                availableOnlyOption.isChecked(),
                nextPage);
    }

    /**
     * Rebuilds fileList from the browser's current entries and selects the first row. Each entry
     * is an Object array whose element 0 is the name shown and element 1 its type; with no entries
     * the list is emptied.
     */
    private void refreshFiles() {

        int position = 0;
        Vector files;

        if ((files = fileBrowser.getEntries()) != null && files.size() > 0) {

            for (int i = 0; i < files.size(); i++) {

                Object[] fileInfo = (Object[]) files.elementAt(i);

                if (fileInfo != null) {

                    // Rows are reused by entry index; only entries beyond the current row count
                    // get new rows.
                    if (i >= fileList.children.size()) {
                        ImageAnimation item = ImageAnimation.row(lineHeight, 537395200L);
                        item.children.addElement(ImageAnimation.label((String) fileInfo[0], -1, 2097152L, 0));
                        item.setHighlight(ChatScreen.highlight);
                        fileList.children.addElement(item);
                    } else {
                        ImageAnimation item = (ImageAnimation) fileList.children.elementAt(i);
                        ImageAnimation label = (ImageAnimation) item.children.elementAt(0);
                        label.setLabel((String) fileInfo[0], -1);
                    }
                }
            }

            // The final size is the entry count, null entries included.
            position = files.size();
        }

        fileList.children.setSize(position);

        fileList.select(this, 0);
        fileList.repaint();
    }

    /**
     * Opens the browser and lists its entries with the key bar for the action: 0 import, 1 export,
     * 2 fileKeys. Any other value opens and refreshes the list without queuing a screen.
     */
    private void showFiles(int fileAction) {

        fileBrowser = Messenger.getFileBrowser();
        fileBrowser.open();

        refreshFiles();

        if (fileAction == 0) {
            showScreen(fileListScreen, fileImportKeys);
            return;
        }
        if (fileAction == 1) {
            showScreen(fileListScreen, fileExportKeys);
            return;
        }
        if (fileAction == 2) {
            showScreen(fileListScreen, fileKeys);
        }
    }

    /**
     * Queues screen with commandItem and pushes the current screen and keys onto the history; when
     * the list screen is being left its list type is saved too, so goBack can rebuild it. Example:
     * going from the archive index (type 4) to one archive (type 5) stays on listScreen, is
     * allowed, and pushes 4 onto indexStack.
     */
    public final void showScreen(Vector screen, ImageAnimation commandItem) {

        // the list screen may be shown again over itself, any other screen only once
        if ((currentList == screen || children == screen) && (screen != listScreen || children != listScreen)) {
            return;
        }

        // The switch is only recorded here. updateLayout later applies currentList and currentItem
        // to the form and then clears currentList.
        currentList = screen;
        currentItem = commandItem;

        // The screen being left is pushed even when it is the main grid, so goBack from the first
        // opened screen returns to the grid.
        listStack.addElement(children);
        itemStack.addElement(getCommands());

        if (children == listScreen) {
            indexStack.addElement(new Integer(listView.getTag()));
        }

        // On platform code 7 the left and right keys of the new bar are also installed as native
        // OK and CANCEL commands in place of the previous ones.
        if (MainCanvas.platformCode == 7) {

            MainCanvas.clearCommands();
            commandRightItem = (ImageAnimation) commandItem.children.elementAt(2);

            if (commandRightItem != null) {
                commandRightLabel = commandRightItem.getText();
                MainCanvas.setRightCommand(new Command(commandRightLabel, Command.CANCEL, 1));
            }
            commandLeftItem = (ImageAnimation) commandItem.children.elementAt(0);

            if (commandLeftItem != null) {
                commandLeftLabel = commandLeftItem.getText();
                MainCanvas.setLeftCommand(new Command(commandLeftLabel, Command.OK, 1));
            }
        }
    }

    /**
     * Switches at once, without recording history or waiting for updateLayout.
     */
    public final void setScreen(Vector screen, ImageAnimation commandItem) {
        children = screen;
        setCommands(commandItem);
    }

    /**
     * Queues the previous screen, or the main grid with empty history. When the restored screen is
     * the list screen its saved type becomes selectedIndex, so updateLayout rebuilds that list,
     * for example the archive index after leaving one archive.
     */
    private void goBack() {

        if (listStack.empty()) {

            currentList = mainList;
            currentItem = defaultKeys;
        } else {
            currentList = (Vector) listStack.pop();
            currentItem = (ImageAnimation) itemStack.pop();

            if (currentList == listScreen) {

                selectedIndex = ((Integer) indexStack.pop()).intValue();
            }
        }

        if (editing) {
            closeMenu();
        }
    }

    /**
     * Asks for confirmation; on answer 1 it disconnects with the true flag and ends the MIDlet
     * through notifyDestroyed. Any other answer leaves the menu as it was.
     */
    private void confirmExit() {

        ChatScreen.confirmPopup.setMessage(null, StartupThread.exitQuestion);

        if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {
            session.disconnect(true);
            MainCanvas.getMidlet().notifyDestroyed();
        }
    }

    /**
     * Leaves the menu: drops the edited account, clears the screen and key history and the list
     * rows, marks the list with tag -1, resets the form to the main grid for its next opening, and
     * shows the controller with its default commands.
     */
    private void closeMenu() {

        selectedSession = null;
        editing = false;
        controller.runAction(25, null);
        listStack.removeAllElements();
        itemStack.removeAllElements();
        listView.children.removeAllElements();
        listView.setTag(-1);
        children = mainList;
        setCommands(defaultKeys);
        MainCanvas.show(controller);
        MainCanvas.setDefaultCommands();
    }

    /**
     * If a switch is pending, fills the screens whose content depends on current data, installs
     * the screen and keys, chooses the focus, sends event 18 and clears currentList. On every call
     * the child carrying the stretch flag gets all height not used by the other children and the
     * key bar.
     */
    protected final void updateLayout() {

        if (currentList != null) {

            boolean isSet = false;

            // The accounts panel is rebuilt from the session's account names on every visit.
            if (currentList == accountsList) {

                // Row 0 is the new-account entry, so account i is row i + 1 and that row is
                // selected for the account in use. Example: accounts A, B and C with B current
                // selects row 2.
                Vector accounts = session.getAccountNames();
                accountsMenu.children.setSize(1);

                String currentUser = session.currentLogin;
                ImageAnimation menuText = (ImageAnimation) menuKeys.children.elementAt(2);
                ChatTab currentSession;

                // With an account in use the right key reads back; without one it reads close,
                // which the menuKeys handler turns into the exit question.
                if ((currentSession = session.getCurrentAccount()) != null) {
                    currentUser = currentSession.name;
                    menuText.setLabel(StartupThread.menuBack, -1);
                } else {
                    menuText.setLabel(StartupThread.closeLabel, -1);
                }
                for (int i = 0; i < accounts.size(); i++) {

                    String account = (String) accounts.elementAt(i);

                    if (account != null) {

                        ImageAnimation nameItem = ImageAnimation.textItem(
                                account, screenWidth, lineHeight, 537395200L, 0);

                        accountsMenu.children.addElement(nameItem);

                        if (account.equals(currentUser)) {

                            accountsMenu.select(this, i + 1);
                            isSet = true;
                        }
                    }
                }

                mainMenuLabel.setLabel(StartupThread.selectProfile, -1);
                topBar.repaint();
            } else if (currentList == optionsList) {

                ChatTab currentSession;

                // Every visit reloads the options panel from the session, so changes left unsaved
                // by an earlier back are discarded.
                if ((currentSession = session.getCurrentAccount()) != null) {

                    currentAccountLabel.setLabel(currentSession.name + " (" + currentSession.uin + ")", -1);
                } else {
                    currentAccountLabel.setText(null);
                }

                soundsOption.setChecked(session.soundsEnabled);
                vibrateOption.setChecked(session.vibrationEnabled);
                captionsOption.setChecked(Messenger.firstRun);
                keepUnknownOption.setChecked(session.showAlerts);
                autoLockOption.setChecked(MainCanvas.isAutoLock());
                bluetoothOption.setChecked(session.bluetoothEnabled);
                String lockTime = null;

                try {
                    // Stored in milliseconds and shown in seconds: 60000 becomes "60".
                    lockTime = Integer.toString(MainCanvas.getLockTime() / 1000);
                } catch (Exception e) {
                }

                mainMenuLabel.setLabel(StartupThread.configLabel, -1);
                topBar.repaint();

                lockTimeField.setText(lockTime);
            } else if (currentList == listScreen) {

                // The list type moves from selectedIndex into the tag of listView here, and
                // refreshList and onEvent read it from the list itself.
                listView.setTag(selectedIndex);
                refreshList();
                isSet = true;
            }

            children = currentList;
            setCommands(currentItem);
            layout(null);

            // Three-child screens focus their content panel at index 2; the two-child operator
            // screen falls back to index 0.
            int panelIndex = MainScreen.defaultIndex;

            if (children.size() <= MainScreen.defaultIndex) {
                panelIndex = 0;
            }
            focusPanel(this, panelIndex);

            ImageAnimation panel = (ImageAnimation) children.elementAt(panelIndex);

            // A panel with flag 4096 keeps its own focus. The main grid is reset only after
            // showContact asked for it, and then to blockItem.
            if (panel.hasFlag(4096L)) {
                if (panel == contentBar && pendingReturn) {
                    contentBar.setScroll(0);
                    contentBar.selectItem(this, blockItem);
                }
                pendingReturn = false;
            } else if (!isSet) {

                panel.setScroll(0);
                panel.focus(this);
            }

            sendEvent(this, 18);
            repaint();
            currentList = null;
        }

        int height = MainCanvas.getScreenHeight();
        ImageAnimation dataRect = null;

        for (int i = 0; i < children.size(); i++) {

            ImageAnimation box = (ImageAnimation) children.elementAt(i);

            if (box != null) {

                // Example: a 320 pixel screen with a 20 pixel header and a 24 pixel top bar leaves
                // 276 pixels, and a key bar takes another 26, so the stretch panel gets 250. With
                // more than one flagged child, the last one found receives the height.
                if (!box.hasFlag(137438953472L)) {
                    height -= box.getHeight();
                } else {
                    dataRect = box;
                }
            }
        }

        // The height of defaultKeys is subtracted for whichever key bar is set.
        if (getCommands() != null) {
            height -= defaultKeys.getHeight();
        }

        if (dataRect != null) {
            dataRect.setHeight(height);
            dataRect.setBackground(StartupThread.listBackground);
        }
    }

    /**
     * Resizes the content panel after a screen size change and wraps width-dependent text again.
     */
    protected final void onSizeChanged(int width, int height) {

        ImageAnimation dataRect = null;

        // Looks for the child carrying the same stretch flag that updateLayout uses.
        for (int i = 0; i < children.size(); i++) {
            dataRect = (ImageAnimation) children.elementAt(i);

            if (dataRect != null && dataRect.hasFlag(137438953472L)) {
                break;
            }
        }

        if (dataRect == null) {
            return;
        }
        // Same formula as contentHeight in the constructor, now with the new screen height.
        dataRect.setHeight(MainCanvas.getScreenHeight() - topBar.getHeight() - defaultKeys.getHeight() - headerBar.getHeight());
        dataRect.setBackground(StartupThread.listBackground);

        if (dataRect == trafficMenu) {
            showText(null);
            return;
        }
        if (dataRect == contactInfoMenu) {
            showContactInfo();
            return;
        }
        if (dataRect == chatMenu) {
            // Help lines wrapped for the old width are cut back to chatMenuSize before the help is
            // wrapped again at the new width.
            chatMenu.children.setSize(chatMenuSize);
            chatMenu.appendText(StartupThread.blipHelp, width, 0L, 0, null, false);
            return;
        }
        if (dataRect == listView) {
            refreshList();
        }
    }

    /**
     * Prepares the menu for contact: clears the history and list rows and queues the main grid
     * with the default keys; it does not display the form. pendingReturn makes the next
     * updateLayout reset the grid. A null contact opens the menu without one.
     */
    public final void showContact(Contact contact) {
        selectedContact = contact;
        listStack.removeAllElements();
        itemStack.removeAllElements();
        listView.children.removeAllElements();
        currentList = mainList;
        currentItem = defaultKeys;
        pendingReturn = true;
    }

    /**
     * Copies the options panel back into the session and MainCanvas and saves both.
     */
    private void saveOptions() {

        session.soundsEnabled = soundsOption.isChecked();
        session.vibrationEnabled = vibrateOption.isChecked();
        session.showAlerts = keepUnknownOption.isChecked();
        session.bluetoothEnabled = bluetoothOption.isChecked();

        MainCanvas.setAutoLock(autoLockOption.isChecked());
        Messenger.firstRun = captionsOption.isChecked();

        int lockTime;

        // Example: "5" gives 5000, which is raised to 10000; "120" gives 120000; text that does
        // not parse, such as an empty field, falls back to 60000.
        try {
            lockTime = Integer.parseInt(lockTimeField.getText()) * 1000;
            if (lockTime < 10 * 1000) {
                lockTime = 10 * 1000;
            }
        } catch (Exception e) {
            lockTime = 1 * 60 * 1000;
        }

        MainCanvas.setLockTime(lockTime);

        MainCanvas.setAutoLock(autoLockOption.isChecked());
        MainCanvas.saveSettings();
        session.saveSettings();

        // Bluetooth is changed only while MainCanvas.isConfirmOnExit() is true: checked enables it
        // and starts the server, unchecked stops a running manager. Otherwise the choice is stored
        // in the session settings and nothing is started or stopped.
        if (MainCanvas.isConfirmOnExit() && bluetoothOption.isChecked()) {
            session.enableBluetooth();
            session.startBluetoothServer();
        } else if (MainCanvas.isConfirmOnExit() && BluetoothManager.isActive()) {
            BluetoothManager.stop();
        }

        ChatScreen.menuPanel.refresh();
    }

    /**
     * Handles events of the menu items: 1 left key, 2 right key, 3 fire, 21 focus.
     */
    protected final void onEvent(Widget item, int event) {

        // contexts in which the main menu icons are active
        int selectionCode;

        // selectionCode has one bit per context: 8 for no contact and 2 for a contact when neither
        // the microblog nor the phone-group option is set, 16 and 4 when either is. An icon is
        // active when its tag shares this bit.
        if (!session.hasOption(StartupThread.microblogLabel) && !session.hasOption(StartupThread.phoneGroup)) {
            if (selectedContact == null) {
                selectionCode = 8;
            } else {
                selectionCode = 2;
            }
        } else if (selectedContact == null) {
            selectionCode = 16;
        } else {
            selectionCode = 4;
        }

        // Events of the two icon grids go to the last branch; every other widget is matched by
        // identity here.
        if (item != contentBar && item != safeModeMenu) {

            if (item == personKeys) {

                if (event == 1) {

                    try {
                        int contactUin = ByteUtil.parseInt(personNumberField.getText());
                        String contactName = personNameField.getText();

                        // Any exception while saving, such as a number that fails to parse, ends
                        // the handler silently; a zero number or an empty name shows
                        // invalidContact.
                        if (contactUin == 0) {
                            ChatScreen.showAlert(StartupThread.invalidContact);
                            return;
                        }

                        if (contactName == null || contactName.length() == 0) {
                            ChatScreen.showAlert(StartupThread.invalidContact);
                            return;
                        }

                        Contact contact = selectedContact;

                        boolean allowed = true;
                        boolean isNew = false;

                        // Example: editMode 3 with selected uin 1234: typing 1234 updates that
                        // contact in place, typing 5678 creates a new contact 5678. A new contact
                        // is refused when its number or name already exists; an edit only when the
                        // changed number or name belongs to another contact.
                        if (editMode == 1 || (editMode == 3 && contactUin != selectedContact.uin)) {
                            contact = new Contact(contactUin, contactName, false);

                            if (session.findContact(contactUin) != null || session.findContactByName(contact.description) != null) {
                                allowed = false;
                            }
                            isNew = true;
                        } else if (editMode == 2 || editMode == 3) {
                            if (contactUin != selectedContact.uin && session.findContact(contactUin) != null) {
                                allowed = false;
                            }

                            if (!contact.description.equals(contactName) && session.findContactByName(contactName) != null) {
                                allowed = false;
                            }
                        }

                        if (allowed) {

                            int oldUin = contact.uin;

                            // oldUin lets updateContact find the entry even when the number
                            // changed. Flag 1 is cleared on every save.
                            contact.uin = contactUin;
                            contact.description = contactName;
                            contact.clearFlag(1);

                            // Type 4 is the blocked state, the same test the ban command uses.
                            if (contact.type == 4) {
                                contact.addGroup(StartupThread.blocked);
                            }

                            if (isNew) {
                                session.addContact(contact);
                            } else {
                                session.updateContact(oldUin, contact);
                                // After an update the controller's widget selection is set to -1
                                // before the contacts are saved and the menu closed.
                                controller.selectWidget(-1);
                            }

                            session.saveContacts();
                            closeMenu();
                            return;
                        }
                        ChatScreen.showAlert(StartupThread.contactExists);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                if (event == 2) {
                    goBack();
                    return;
                }

            } else if (item == profileItem) {

                if (event == 3) {
                    showScreen(accountsList, menuKeys);
                    return;
                }

            } else if (item == applyItem) {

                if (event == 3) {
                    saveOptions();
                    showBlipSettings();
                    return;
                }

            } else if (item == timeZoneItem) {

                if (event == 3) {

                    // Each row shows the first five characters of the current time shifted by its
                    // offset, plus a space, and is tagged with the offset in milliseconds: row 0
                    // gets -14400000 and row 8 gets 14400000.
                    ImageAnimation zones = (ImageAnimation) timeMenu.children.elementAt(0);
                    long currentMillis = new Date().getTime();

                    // entries from four hours back to four hours ahead
                    for (int i = 0; i < zones.children.size(); i++) {

                        ImageAnimation zoneItem = (ImageAnimation) zones.children.elementAt(i);

                        if (zoneItem != null) {

                            int offset = (i - 4) * 60 * 60 * 1000;
                            zoneItem.setText(ByteUtil.formatTime(currentMillis + offset).substring(0, 5) + " ");
                            zoneItem.setTag(offset);
                        }
                    }

                    // Selects the row of the stored offset: 7200000 ms, two hours, gives row 2 + 4
                    // = 6. The index is only valid for offsets within four hours either side.
                    timeMenu.setSelected((ImageAnimation) zones.children.elementAt(Messenger.timeOffset / (60 * 60 * 1000) + 4));
                    ImageAnimation time;

                    if ((time = MainCanvas.showMenu(timeMenu, timeZoneItem, 131072)) != null) {

                        // A null result means the menu was dismissed and the offset stays. Every
                        // new offset also resets lastTimestamp to -1.
                        Messenger.timeOffset = time.getTag();
                        Messenger.lastTimestamp = -1L;
                        return;
                    }
                    return;
                }

            } else if (item == optionsKeys) {

                if (event == 1) {
                    saveOptions();
                    closeMenu();
                    return;
                }
                if (event == 2) {
                    goBack();
                    return;
                }

            } else if (item == settingsKeys) {

                if (event == 1) {

                    // An empty number returns without an alert; an empty password shows
                    // passwordPrompt.
                    if (numberField.getText() == null || numberField.getText().length() == 0) {
                        return;
                    }

                    if (passwordField.getText() == null || passwordField.getText().length() == 0) {
                        ChatScreen.showAlert(StartupThread.passwordPrompt);
                        return;
                    }

                    int accountUin = -1;

                    try {
                        accountUin = Integer.parseInt(numberField.getText());
                    } catch (Exception e) {
                    }

                    // A number that fails to parse or is not positive, or no account being edited,
                    // makes the left key do nothing further.
                    if (selectedSession != null && accountUin > 0) {

                        String currentName = null;
                        String oldSessionName = selectedSession.name;

                        if (nameField.getText() != null) {
                            currentName = nameField.getText();
                        }

                        // A rename is refused when another account already has the new name;
                        // otherwise the record under the old name is removed before saveAccount.
                        if (!oldSessionName.equals(currentName)) {

                            Vector sessionList = session.getAccountNames();
                            for (int i = 0; i < sessionList.size(); i++) {
                                String sessionName = (String) sessionList.elementAt(i);
                                if (sessionName.equals(currentName)) {
                                    ChatScreen.showAlert(StartupThread.accountExists);
                                    return;
                                }
                            }
                            session.removeAccount(oldSessionName);
                        }

                        selectedSession.name = currentName;

                        int oldUin = selectedSession.uin;
                        selectedSession.uin = accountUin;
                        selectedSession.friendsOnly = friendsOption.isChecked();
                        selectedSession.archives = archivesOption.isChecked();
                        selectedSession.showUnknown = showUnknownOption.isChecked();
                        selectedSession.savePassword = savePasswordOption.isChecked();

                        if (passwordField.getText() != null) {
                            selectedSession.setPassword(passwordField.getText());
                        }

                        session.saveAccount(selectedSession);

                        boolean skip = false;

                        // With no account in use, the saved one becomes current and the session
                        // reconnects. If the account in use was edited and its number changed,
                        // switchAccount asks before reconnecting.
                        if (session.getCurrentAccount() == null) {

                            session.setAccount(selectedSession);
                            session.disconnect();
                            session.connect();
                            closeMenu();
                            skip = true;
                        } else if (session.getCurrentAccount() == selectedSession && oldUin != selectedSession.uin) {
                            switchAccount(selectedSession);
                        }

                        if (!skip) {
                            goBack();
                        }
                        selectedSession = null;
                        return;
                    }
                } else if (event == 2) {
                    goBack();
                    return;
                }

            } else if (item == removeProfileItem) {

                if (event == 3) {
                    ChatScreen.confirmPopup.setMessage(null, StartupThread.removeAccountQuestion);
                    if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {
                        // Removing the account in use first disconnects and clears the session's
                        // account.
                        if (selectedSession == session.getCurrentAccount()) {
                            session.disconnect();
                            session.setAccount(null);
                        }
                        session.removeAccount(selectedSession.name);

                        goBack();
                        selectedSession = null;
                        return;
                    }
                }

            } else if (item == publicCatItem) {

                if (event == 3) {
                    // flushProtocol runs only when the edited account is the one in use.
                    if (selectedSession == session.getCurrentAccount()) {
                        session.flushProtocol();
                    }
                    showScreen(mggList, mggKeys);
                    return;
                }

            } else if (item == defaultKeys) {

                if (event == 2) {
                    closeMenu();
                    return;
                }

            } else if (item == sexMaleOption) {

                if (event == 3) {
                    sexFemaleOption.setChecked(false);
                    return;
                }

            } else if (item == sexFemaleOption) {

                if (event == 3) {
                    sexMaleOption.setChecked(false);
                    return;
                }

            } else if (item == searchKeys) {

                if (event == 1) {
                    if (search(false)) {
                        resultPanel.children.removeAllElements();
                        showScreen(resultList, resultKeys);
                        return;
                    }
                } else if (event == 2) {
                    // The right key queues the main grid through showScreen, so the search form is
                    // pushed onto history rather than popped.
                    showScreen(mainList, defaultKeys);
                    return;
                }

            } else if (item == resultKeys) {

                if (event == 1) {

                    // Current rows are hidden, not removed, before the next page is requested.
                    for (int i = 0; i < resultPanel.children.size(); i++) {

                        ImageAnimation resultItem = (ImageAnimation) resultPanel.children.elementAt(i);
                        if (resultItem != null) {
                            resultItem.setHidden(true);
                        }
                    }

                    resultPanel.repaint();
                    search(true);
                    return;
                }
                if (event == 2) {
                    showScreen(mainList, defaultKeys);
                    return;
                }

            } else if (item == resultPanel) {

                ImageAnimation found;
                AddressEntry result;

                if (event == 3 && (found = resultPanel.getActive()) != null
                        && (result = session.getSearchResult(found.getTag())) != null) {

                    String personName = result.nickname;
                    String personNumber = Integer.toString(result.uin);

                    // The name falls back from nickname to first name to the number. Example: an
                    // empty nickname and a null first name give "1234" for uin 1234.
                    if (personName == null || personName.equals("")) {
                        personName = result.firstName;
                    }
                    if (personName == null || personName.equals("")) {
                        personName = personNumber;
                    }

                    personNameField.setText(personName);
                    personNumberField.setText(personNumber);
                    // editContact queues the same screen again; showScreen ignores that second
                    // request because the form is already pending.
                    showScreen(personList, personKeys);
                    Contact personContact = new Contact(result.uin, personName, false);
                    editMode = 1;
                    editContact(personContact);
                    return;
                }

            } else if (item == refreshItem) {

                if (event == 3) {
                    // Asks for a new token and puts the token form back into its loading state.
                    session.requestToken();
                    tokenInput.setText(null);
                    loadingText.setHidden(false);
                    loadingBar.setHidden(true);
                    repaint();
                    return;
                }

            } else if (item == registerKeys) {

                if (event == 1) {
                    if (!Messenger.validateRegistration(passwordInput.getText(), emailInput.getText())) {
                        ChatScreen.showAlert(StartupThread.registrationInvalid);
                        return;
                    }
                    session.requestToken();
                    tokenInput.setText(null);
                    loadingText.setHidden(false);
                    loadingBar.setHidden(true);
                    showScreen(registerPanelList, registerSaveKeys);
                    return;
                }
                if (event == 2) {
                    goBack();
                    return;
                }

            } else if (item == registerSaveKeys) {

                if (event == 1) {

                    // A progress prompt is pushed and idle locking switched off before register
                    // runs; the form is then reset to wait for a new token.
                    ChatScreen.promptForm.setMessage(null, StartupThread.registering);
                    MainCanvas.pushScreen(ChatScreen.promptForm);
                    MainCanvas.setNoIdleLock(true);
                    session.register(passwordInput.getText(), emailInput.getText(),
                            tokenInput.getText());

                    loadingText.setHidden(false);
                    loadingBar.setHidden(true);
                    loadingBar.children.removeAllElements();
                    tokenInput.setText(null);
                    repaint();
                    return;
                }
                if (event == 2) {
                    goBack();
                    return;
                }

            } else if (item == fileExportKeys) {

                if (event == 1) {
                    String fileLocation = fileBrowser.getPath();
                    fileLocation = "file://localhost/" + fileLocation + "Kontakty.txt";
                    session.exportContacts(fileLocation);
                    fileBrowser.reload();
                    refreshFiles();
                    ChatScreen.showAlert(StartupThread.exportDone);
                    closeMenu();
                    return;
                }
                if (event == 3) {

                    ImageAnimation selectedFile;

                    if ((selectedFile = fileList.getSelected()) != null) {

                        int index = fileList.getSelectedIndex();
                        Vector files;

                        if ((files = fileBrowser.getEntries()) != null) {
                            // Fire enters the selected entry, such as a folder, and lists its
                            // contents.
                            fileBrowser.enter((Object[]) files.elementAt(index));
                            refreshFiles();
                            return;
                        }
                    }
                } else if (event == 2) {
                    goBack();
                    return;
                }

            } else if (item == fileImportKeys) {

                // Events other than fire, the left key and the right key are ignored here.
                if (event != 3 && event != 1) {
                    if (event == 2) {
                        goBack();
                        return;
                    }
                } else {
                    ImageAnimation selectedFile;
                    if ((selectedFile = fileList.getSelected()) != null) {
                        int index = fileList.getSelectedIndex();
                        Vector files;
                        if ((files = fileBrowser.getEntries()) != null) {
                            fileBrowser.enter((Object[]) files.elementAt(index));
                            refreshFiles();
                        }
                        // After the selected entry is entered, only an entry of type 2 with a
                        // non-empty name is offered for import; declining the question leaves the
                        // file list open.
                        Object[] fileToImport = fileBrowser.getSelectedEntry();

                        // entry type 2 is a file
                        if (((Byte) fileToImport[1]).byteValue() == 2 && ((String) fileToImport[0]).length() > 0) {
                            String fileIdent = "file://localhost/" + fileBrowser.getPath() + (String) fileToImport[0];
                            ChatScreen.confirmPopup.setMessage(null, StartupThread.importQuestion);
                            if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {
                                session.importContacts(fileIdent);
                                closeMenu();
                                return;
                            }
                        }
                    }
                }

            } else if (item == chatKeys) {

                if (event == 1) {

                    if (blipNameField.getText() != null) {
                        session.serverAddress = blipNameField.getText();
                    }
                    if (blipPasswordField.getText() != null) {
                        // A field whose text is null keeps the stored address or password.
                        session.passwordBytes = Messenger.encodeText(blipPasswordField.getText(), 2345345);
                    }
                    session.chatActive = sameDescriptionOption.isChecked();
                    Messenger.avatarsEnabled = avatarsOption.isChecked();

                    session.saveSettings();
                    session.sendAuthIfNeeded();
                    goBack();
                    return;
                }
                if (event == 2) {
                    goBack();
                    return;
                }

            } else if (item == accountsMenu) {

                if (event == 3 || event == 1) {
                    // Row 0 asks whether to register a new user: answer 2 opens the emptied
                    // registration form, answer 1 opens a blank account built from the existing
                    // names, any other answer does nothing.
                    if (accountsMenu.getSelectedIndex() == 0) {
                        ChatScreen.confirmPopup.setMessage(null, StartupThread.newUserQuestion2);
                        int answer;
                        if ((answer = MainCanvas.showDialog(ChatScreen.confirmPopup)) == 2) {
                            emailInput.setText(null);
                            passwordInput.setText(null);
                            showScreen(registerList, registerKeys);
                            return;
                        }
                        if (answer == 1) {
                            editAccount(new ChatTab(session.getAccountNames()));
                            return;
                        }
                    } else {

                        ImageAnimation selectedAccount;
                        if ((selectedAccount = accountsMenu.getSelected()) != null) {
                            String accountName = selectedAccount.getText();

                            ChatTab account;

                            // Fire switches to the account and the left key opens it for editing;
                            // both need verifySession to allow it.
                            if ((account = session.findAccount(accountName)) != null && controller.verifySession(account)) {

                                if (event == 3) {
                                    selectAccount(account);
                                    return;
                                }

                                editAccount(account);
                                return;
                            }
                        }
                    }
                }

            } else if (item == menuKeys) {

                ImageAnimation rightButton = (ImageAnimation) menuKeys.children.elementAt(2);
                if (event == 2) {

                    // The label set in updateLayout decides whether the right key goes back or
                    // asks to exit.
                    if (rightButton.getText().equals(StartupThread.menuBack)) {
                        goBack();
                        return;
                    }
                    confirmExit();
                    return;
                }

            } else if (item == operatorList) {

                if (event == 3) {
                    // Fire connects the session and returns to the previous screen.
                    int pos = operatorList.getSelectedIndex();
                    operatorNames.elementAt(pos);
                    session.connect();
                    goBack();
                    return;
                }
                if (event == 2) {
                    goBack();
                    return;
                }

            } else if (item == listKeys) {

                if (event == 2) {
                    goBack();
                    return;
                }

            } else {

                // listView events are dispatched on its tag, the list type set in updateLayout.
                if (item == listView) {

                    ImageAnimation selectedItem = listView.getSelected();

                    switch (listView.getTag()) {

                        case 2:

                            if (selectedItem != null) {

                                // The row tag is the game's index. Focusing a row previews the
                                // game in the top bar, and fire or the left key sends it to the
                                // selected contact.
                                String gameName = GameBoard.getFullNameAt(selectedItem.getTag());

                                // Focus only rewrites the top bar title; events other than fire
                                // and the left key are ignored.
                                if (event == 21) {

                                    mainMenuLabel.setLabel(gameName + " "
                                            + StartupThread.withLabel + " " + selectedContact.description, -1);
                                    topBar.repaint();
                                    return;
                                }
                                if (event != 1 && event != 3) {
                                    return;
                                }

                                // The game screen is reset before joinChat is called with the
                                // contact's uin and the chosen game name.
                                GameScreen.getInstance().reset();
                                session.joinChat(selectedContact.uin, gameName, false);
                                return;
                            }
                            return;

                        case 3:

                            if (selectedItem != null) {

                                int option = selectedItem.getTag();

                                if (event != 3 && event != 1) {
                                    return;
                                }

                                if (option == 2) {

                                    ChatScreen.confirmPopup.setMessage(null, StartupThread.exportQuestion);
                                    if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {
                                        session.prepareExport(StartupThread.exportMarker);
                                        session.exportToServer(true);
                                        closeMenu();
                                        return;
                                    }
                                    return;
                                }
                                // Importing from the server needs session.state 2; exporting to
                                // the server asks only for confirmation.
                                if (option == 0) {

                                    // Import from the server needs session.state 2.
                                    if (session.state != 2) {
                                        ChatScreen.showAlert(StartupThread.notConnected);
                                        return;
                                    }

                                    ChatScreen.confirmPopup.setMessage(null, StartupThread.importQuestion);
                                    if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {
                                        session.importFromServer();
                                        closeMenu();
                                        return;
                                    }
                                    return;
                                }
                                // Options 1 and 3 open the file browser with the import and export
                                // key bars.
                                if (option == 1) {
                                    showFiles(0);
                                    return;
                                }
                                if (option == 3) {
                                    showFiles(1);
                                    return;
                                }
                            }
                            return;

                        case 4:

                            if (selectedItem != null) {

                                int senderNumber = selectedItem.getTag();

                                // The left key opens a popup with open, remove and remove all;
                                // fire opens the contact's archive directly.
                                if (event == 1) {

                                    ImageAnimation deletePrompt = ImageAnimation.textItem(StartupThread.menuRemove, -1, lineHeight, 524289L, 0);
                                    ImageAnimation openItem = ImageAnimation.textItem(StartupThread.menuSelect, -1, lineHeight, 524289L, 0);
                                    ImageAnimation allOfThem = ImageAnimation.textItem(StartupThread.menuDeleteAll, -1, lineHeight, 524289L, 0);

                                    ImageAnimation deleteConfirmation = ImageAnimation.panel(0, 0L);
                                    deleteConfirmation.children.addElement(openItem);
                                    deleteConfirmation.children.addElement(deletePrompt);
                                    deleteConfirmation.children.addElement(allOfThem);

                                    ImageAnimation confirmation = MainCanvas.showMenu(
                                            ScreenForm.createPopup(0, 0, -1, -1, deleteConfirmation, null), getCommands(), 65536);

                                    if (confirmation == openItem) {
                                        session.setArchiveUin(senderNumber);
                                        showList(5);
                                    } else if (confirmation == deletePrompt) {

                                        ChatScreen.confirmPopup.setMessage(null, StartupThread.deleteArchiveQuestion);
                                        if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {
                                            // After a deletion refreshList rebuilds the index in
                                            // place; if the index is then null it shows the
                                            // empty-archive alert and goes back.
                                            Messenger.deleteArchive(senderNumber);
                                            refreshList();
                                        }
                                    } else if (confirmation == allOfThem) {

                                        ChatScreen.confirmPopup.setMessage(null, StartupThread.deleteArchiveQuestion);
                                        if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {
                                            Messenger.deleteAllArchives();
                                            refreshList();
                                        }
                                    }
                                }

                                if (event == 3) {
                                    session.setArchiveUin(selectedItem.getTag());
                                    showList(5);
                                    return;
                                }
                            }
                            return;

                        case 5:

                            if (selectedItem != null) {

                                boolean openInbox = false;

                                if (event == 1) {

                                    ImageAnimation deletePrompt = ImageAnimation.textItem(StartupThread.menuRemove, -1, lineHeight, 524289L, 0);
                                    ImageAnimation openItem = ImageAnimation.textItem(StartupThread.menuSelect, -1, lineHeight, 524289L, 0);

                                    ImageAnimation deleteConfirmation = ImageAnimation.panel(0, 0L);
                                    deleteConfirmation.children.addElement(openItem);
                                    deleteConfirmation.children.addElement(deletePrompt);

                                    ImageAnimation confirmation = MainCanvas.showMenu(
                                            ScreenForm.createPopup(0, 0, -1, -1, deleteConfirmation, null), getCommands(), 65536);

                                    if (confirmation == openItem) {
                                        openInbox = true;
                                    } else if (confirmation == deletePrompt) {
                                        ChatScreen.confirmPopup.setMessage(null, StartupThread.deleteArchiveQuestion);
                                        if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {
                                            Messenger.deleteArchiveEntry(selectedItem.getTag());
                                            refreshList();
                                        }
                                    }
                                } else if (event == 3) {
                                    openInbox = true;
                                }

                                // Opening an archive clears the controller's chat area, loads the
                                // record into it and shows it with only an OK key.
                                if (openInbox) {

                                    controller.chatArea.children.removeAllElements();
                                    controller.chatArea.setTag(0);
                                    controller.chatArea.setScroll(0);

                                    ChatHistory messages = Messenger.loadArchive(selectedItem.getTag());
                                    controller.appendMessages(messages);
                                    controller.chatArea.select(controller, 0);
                                    showScreen(chatTreeList, closeKeys);
                                    break;
                                }
                            }
                            return;

                        default:
                            break;
                    }
                    return;
                }

                // The pending header image opens the session's header link on fire.
                if (item == ChatScreen.pendingImage && ChatScreen.pendingImage != null) {

                    if (event == 3) {
                        controller.openLink(session.getHeaderLink());
                        return;
                    }
                } else if (item == closeKeys) {

                    if (event == 1 || event == 2) {
                        goBack();
                        return;
                    }

                } else if (item == saveKeys) {

                    if (event == 2) {
                        goBack();
                        return;
                    }

                } else if (item == mggKeys) {

                    if (event == 1) {

                        // A gender is required; male is stored as 1 and female as 2, the same
                        // values editAccount reads back.
                        boolean sexSelected = true;
                        if (!mggSexMaleOption.isChecked() && !mggSexFemaleOption.isChecked()) {
                            sexSelected = false;
                            ChatScreen.showAlert(StartupThread.genderRequired);
                        }

                        if (sexSelected) {

                            int sexIdx;
                            if (mggSexMaleOption.isChecked()) {
                                sexIdx = 1;
                            } else {
                                sexIdx = 2;
                            }
                            // The entry is written into selectedSession, which editAccount set,
                            // saved locally and then sent with sendAccountInfo.
                            selectedSession.firstName = mggFirstNameField.getField().getText();
                            selectedSession.lastName = mggLastNameField.getField().getText();
                            selectedSession.nickname = mggNickField.getField().getText();
                            selectedSession.city = mggCityField.getField().getText();
                            selectedSession.age = mggBirthField.getField().getText();
                            selectedSession.gender = (byte) sexIdx;

                            session.saveAccount(selectedSession);
                            session.sendAccountInfo(selectedSession);
                            goBack();
                            return;
                        }
                    } else if (event == 2) {
                        goBack();
                        return;
                    }

                } else if (item == mggSexMaleOption) {

                    if (event == 3) {
                        mggSexFemaleOption.setChecked(false);
                        return;
                    }
                } else if (item == mggSexFemaleOption && event == 3) {
                    mggSexMaleOption.setChecked(false);
                }
            }

        } else {

            // Grid events arrive for the grid itself, so the command is its focused icon and code
            // is that icon's context mask.
            ImageAnimation ggCommand = item.getFocusedChild();
            int code = ggCommand.getTag();

            // With the phone-group option and a contact the code would be 4, which the tag 3 of
            // dialItem lacks; forcing 2 keeps dialling active.
            if (ggCommand == dialItem && session.hasOption(StartupThread.phoneGroup) && selectedContact != null) {
                selectionCode = 2;
            }
            boolean isCommandActive = (code & selectionCode) > 0;

            if (event == 21) {

                String commandDescription;
                // The ban entry names the action it would take: unblock for a contact with type
                // 4, block for any other type.
                if (ggCommand == banItem && selectedContact != null) {

                    if (selectedContact.type == 4) {
                        commandDescription = StartupThread.banOffLabel;
                    } else {
                        commandDescription = StartupThread.banOnLabel;
                    }
                } else {
                    commandDescription = ggCommand.getText();
                }

                // Example: userInfoItem has tag 7; with a contact under code 2, 7 & 2 is non-zero
                // so it is active, and bit 1 appends the contact's description. Under code 8 the
                // unavailable text is shown instead.
                if (isCommandActive) {
                    // commands tagged with 1 act on the selected contact
                    if ((code & 1) > 0 && selectedContact != null) {

                        commandDescription += selectedContact.description;
                    }
                } else {
                    commandDescription = StartupThread.unavailable;
                }

                mainMenuLabel.setLabel(commandDescription, -1);
                topBar.repaint();
                return;
            }

            // The left key and fire both run the focused command; an inactive command does
            // nothing, while exit and minimise skip the mask test and work in every context.
            if (event == 1 || event == 3) {

                if (ggCommand == chatItem && isCommandActive) {

                    if (selectedContact != null) {

                        // An existing conversation widget is selected; otherwise the history is
                        // loaded and the widget list rebuilt before selecting it.
                        if (!controller.selectWidget(selectedContact.uin)) {

                            session.getHistory(selectedContact.uin);
                            controller.refreshWidgetList();
                            controller.selectWidget(selectedContact.uin);
                        }
                        closeMenu();
                        return;
                    }

                } else if (ggCommand == dialItem && isCommandActive) {

                    if (selectedContact != null) {

                        String phoneNumber = null;
                        // Only contacts with flag 2 are looked up for a phone number; the menu is
                        // closed before callNumber runs.
                        if (selectedContact.hasFlag(2)) {

                            phoneNumber = Messenger.getPhoneNumber(selectedContact.uin);
                        }

                        if (phoneNumber == null) {

                            ChatScreen.showAlert(StartupThread.noPhoneNumber
                                    + selectedContact.description);
                            return;
                        }

                        closeMenu();

                        if (!MainCanvas.callNumber(phoneNumber)) {
                            ChatScreen.showAlert(StartupThread.callFailed);
                            return;
                        }
                    }

                } else if (ggCommand == addItem && isCommandActive) {

                    Contact contact;

                    // A selected contact with flag 1 is taken over in mode 3; otherwise an empty
                    // contact is added in mode 1.
                    if (selectedContact != null && selectedContact.hasFlag(1)) {
                        contact = selectedContact;
                        editMode = 3;
                    } else {
                        contact = new Contact();
                        editMode = 1;
                    }

                    editContact(contact);
                    return;

                } else if (ggCommand == editItem && isCommandActive) {

                    if (selectedContact != null) {
                        editMode = 2;
                        editContact(selectedContact);
                        return;
                    }

                } else if (ggCommand == configItem && isCommandActive) {

                    showScreen(optionsList, optionsKeys);
                    return;

                } else if (ggCommand == removeItem && isCommandActive) {

                    if (selectedContact != null) {

                        ChatScreen.confirmPopup.setMessage(
                                null,
                                StartupThread.deleteConfirm
                                + " " + selectedContact.description + " ?");

                        if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {

                            controller.removeWidget(selectedContact.uin);
                            session.removeContact(selectedContact);
                            closeMenu();
                            return;
                        }
                    }

                } else if (ggCommand == banItem && isCommandActive) {

                    if (selectedContact != null) {
                        // A contact of type 4 is unblocked at once without asking; any other is
                        // hidden after confirmation and its widget removed.
                        if (selectedContact.type == 4) {
                            session.unblock(selectedContact.uin);
                            closeMenu();
                            return;
                        }
                        ChatScreen.confirmPopup.setMessage(
                                null,
                                StartupThread.blockConfirm
                                + " " + selectedContact.description + " ?");

                        if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {

                            controller.removeWidget(selectedContact.uin);
                            session.hideContact(selectedContact.uin);
                            closeMenu();
                            ChatScreen.showAlert(StartupThread.ignoredInfo);
                            return;
                        }
                    }

                } else if (ggCommand == userInfoItem && isCommandActive) {

                    showContactInfo();
                    return;

                } else if (ggCommand == statsItem && isCommandActive) {

                    // Traffic figures come from the session getters, each followed by the kilobyte
                    // unit text.
                    showText(StartupThread.sentLabel + session.getBytesSent() + StartupThread.kbUnit + "\n"
                            + StartupThread.receivedLabel + session.getBytesReceived() + StartupThread.kbUnit + "\n"
                            + StartupThread.totalLabel + session.getBytesTotal() + StartupThread.kbUnit + "\n"
                            + StartupThread.trafficNote);
                    return;

                } else if (ggCommand == archiveItem && isCommandActive) {

                    // The archive index scrolls to this contact, and 0 matches none. If the
                    // account in use has archives off, enabling and saving them is offered, but
                    // the index opens either way.
                    if (selectedContact != null) {
                        session.setArchiveUin(selectedContact.uin);
                    } else {
                        session.setArchiveUin(0);
                    }
                    ChatTab currentSession;

                    if ((currentSession = session.getCurrentAccount()) != null && !currentSession.archives) {
                        ChatScreen.confirmPopup.setMessage(
                                null,
                                StartupThread.archiveLabel
                                + " " + StartupThread.archiveEnableQuestion);

                        if (MainCanvas.showDialog(ChatScreen.confirmPopup) == 1) {

                            currentSession.archives = true;
                            session.saveAccount(currentSession);
                        }
                    }
                    showList(4);
                    return;

                } else if (ggCommand == detailsItem && isCommandActive) {

                    // The about text collects the application info, fixed texts and platform, and
                    // adds the phone number and operator only when they are known.
                    String helpContent = MainCanvas.getAppInfo(true);
                    helpContent += "\n" + StartupThread.aboutText;
                    helpContent += "\n" + StartupThread.websiteText;
                    helpContent += "\n" + StartupThread.vendorText;
                    helpContent += "\n" + StartupThread.platformLabel + " " + StartupThread.platform + "\n";

                    if (StartupThread.msisdn != null && StartupThread.msisdn.length() > 1) {
                        helpContent += StartupThread.numberLabel + " " + StartupThread.msisdn + "\n";
                    }
                    if (StartupThread.operatorName != null && StartupThread.operatorName.length() > 0) {
                        helpContent += StartupThread.operatorLabel + " " + StartupThread.operatorName + "\n";
                    }

                    // Memory figures are in kilobytes: 524288 free bytes show as 512.
                    showText(helpContent + StartupThread.memoryLabel + " "
                            + Runtime.getRuntime().freeMemory() / 1024L + StartupThread.kbUnit + "/"
                            + Runtime.getRuntime().totalMemory() / 1024L + StartupThread.kbUnit);
                    return;

                } else if (ggCommand == helpItem && isCommandActive) {

                    showText(StartupThread.helpText);
                    return;

                } else if (ggCommand == blockItem && isCommandActive) {

                    MainCanvas.setLocked(true);
                    return;

                } else if (ggCommand == closeItem) {

                    confirmExit();
                    return;

                } else if (ggCommand == minItem) {

                    // Waits 500 ms after minimising before reading whether the phone went to the
                    // background.
                    MainCanvas.minimise();
                    MainCanvas.pause(500);
                    // When minimising succeeded the handler falls through to the end and returns
                    // with no further action.
                    if (!MainCanvas.isMinimised()) {
                        // still in front: resume what minimise paused (the sounds)
                        MainCanvas.resumeDisplay();
                        ChatScreen.showAlert(StartupThread.cannotMinimise);
                        return;
                    }

                } else if (ggCommand == extrasItem && isCommandActive) {

                    // The extras grid uses saveKeys, whose right key goes back.
                    showScreen(safeModeList, saveKeys);
                    return;

                } else if (ggCommand == findItem && isCommandActive) {

                    // Search needs session.state 2. With a contact selected the number field is
                    // cleared, and the other fields are cleared only for the two listed editions
                    // or for contacts with flag 1.
                    if (session.state == 2) {
                        if (selectedContact != null) {
                            searchNumberField.setText(null);
                            if (StartupThread.appDescription.equals("mggPlus") || StartupThread.appDescription.equals("mggTrzy") || selectedContact.hasFlag(1)) {
                                firstNameField.setText(null);
                                lastNameField.setText(null);
                                nickField.setText(null);
                                sexMaleOption.setChecked(false);
                                sexFemaleOption.setChecked(false);
                                ageField.setText(null);
                                toField.setText(null);
                                cityField.setText(null);
                                availableOnlyOption.setChecked(false);
                            }
                        }
                        showScreen(searchList, searchKeys);
                        return;
                    }
                    ChatScreen.showAlert(StartupThread.notConnected);
                    return;

                } else if (ggCommand == gamesItem && isCommandActive) {

                    // Games need session.state 2; a game already pending reopens the game screen
                    // instead of the list.
                    if (session.state != 2) {
                        ChatScreen.showAlert(StartupThread.notConnected);
                        return;
                    }

                    if (GameBoard.getPending() != null) {
                        MainCanvas.show(GameScreen.getInstance());
                        return;
                    }
                    showList(2);
                    return;

                } else if (ggCommand == importExportItem && isCommandActive) {

                    // The import and export choices are list type 3.
                    showList(3);
                    return;

                } else if (ggCommand == emptyItem && isCommandActive) {
                    // The microblog icon has no action here.
                    return;
                }
            }
        }
    }
}
