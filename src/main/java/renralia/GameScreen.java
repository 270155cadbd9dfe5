/*
 * Runs the game screen as a singleton form that switches between two child layouts. The main
 * layout shows a header and a footer, and the footer shares inputBar's entries so it shows the
 * chat transcript. The board layout shows a grid list above inputBar. setActive only records the
 * wanted layout and menu; updateLayout applies them when they differ from the current children.
 * rebuildLists sizes the grid to GameBoard's dimensions and switches to the board layout, and
 * refreshImages fills the cells with sprite images from the board tracks. onEvent routes input: it
 * sends chat lines, places pending pieces, swaps layouts and returns to ChatScreen.
 */
package renralia;

import app.ui.ImageAnimation;
import app.ui.MainCanvas;
import app.ui.ScreenForm;
import app.ui.Widget;

import renralia.board.GameBoard;
import renralia.board.SpriteTrack;
import renralia.storage.MessageRecord;
import renralia.storage.Messenger;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Screen with the game board grid and a chat bar below it.
 */
public final class GameScreen extends ScreenForm {

  /**
   * The constructor also assigns this, so constructing directly replaces the instance getInstance
   * returns.
   */
  private static GameScreen instance;
  private ChatScreen ui;
  private static ImageAnimation boardView, menuMain, inputBar;
  private static ImageAnimation statusBar, headerBar, footerBar, chatMenu, emptyMenu;
  private static Vector mainItems = new Vector(1);
  private static Vector boardItems = new Vector(1);
  /**
   * The layout and menu to install on the next updateLayout call; they stay null until the
   * constructor's setActive runs.
   */
  private static Vector activeItems = null;
  private static ImageAnimation activeMenu = null;

  /**
   * Keeps the raw transcript so onSizeChanged can rebuild inputBar's entries at a new width.
   */
  private Vector messages = new Vector(10);
  private Messenger settings;

  public static GameScreen getInstance() {
    if (instance == null) {
      instance = new GameScreen();
    }
    return instance;
  }

  /** Build the board, chat and menu components. */
  public GameScreen() {

    instance = this;
    this.ui = ChatScreen.getInstance();
    this.settings = Messenger.getInstance();

    inputBar = ImageAnimation.createBar(MainCanvas.getFontHeight(0) << 1, 537395200L);

    inputBar.setBackground(StartupThread.listBackground);
    // The board takes what remains after the two-line input bar and the height of skin image 27.
    // For example, 320 - 32 - 20 gives 268.
    int i = this.height - inputBar.getHeight() - MainCanvas.skinImages[27].getHeight();
    boardView = ImageAnimation.createList(this.width, i, 100663296L);

    boardView.setBackground(StartupThread.listBackground);

    statusBar = ImageAnimation.createEmpty(-1, 0L, 0);

    headerBar = ImageAnimation.createItem(ChatScreen.lineHeight, 536870912L);

    headerBar.setBackground(MainCanvas.skinImages[27]);

    footerBar = ImageAnimation.createBar(this.height - MainCanvas.skinImages[27].getHeight() - headerBar.getHeight(), 4865392640L);

    footerBar.setBackground(StartupThread.listBackground);

    // The two bars share one Vector, so entries added to or removed from inputBar show up in
    // footerBar too.
    footerBar.children = inputBar.children;

    boardItems.addElement(boardView);
    boardItems.addElement(inputBar);

    menuMain = ImageAnimation.createMenu(ImageAnimation.createLabel(StartupThread.menuWrite, -1, 524288L, 1), null, ImageAnimation.createLabel(StartupThread.menuClose, -1, 524288L, 1));

    mainItems.addElement(headerBar);
    mainItems.addElement(footerBar);

    chatMenu = ImageAnimation.createMenu(ImageAnimation.createLabel(StartupThread.menuWrite, -1, 524288L, 1), ImageAnimation.createSpacer(1, 1, 524288L), ImageAnimation.createLabel(StartupThread.menuBack, -1, 524288L, 1));

    emptyMenu = ImageAnimation.createMenu(null, null, ImageAnimation.createLabel(StartupThread.menuCancel, -1, 524288L, 1));

    // The screen starts on the main layout; the right command of emptyMenu commits the pending
    // move and returns to chat.
    setActive(mainItems, emptyMenu);
  }

  /** Reset the screen state and messages. */
  public final void reset() {
    this.messages.removeAllElements();
    inputBar.children.removeAllElements();
    setActive(mainItems, emptyMenu);
    MainCanvas.setNextScreen(getInstance());
  }

  private static void setActive(Vector itemList, ImageAnimation menu) {
    activeItems = itemList;
    activeMenu = menu;
  }

  /** Show a status line with the given value in the header slot. */
  public final void showStatus(int progress) {
    // Overwrites slot 0 of whichever child list is current; rebuildLists puts headerBar back into
    // that slot.
    children.setElementAt(statusBar, 0);
    statusBar.setStatus(StartupThread.downloading, progress);
  }

  /** Populate the board display grid to match the current board state. */
  public final void rebuildLists() {
    children.setElementAt(headerBar, 0);

    int i = 0; int j = 0; int k = 0;

    i = GameBoard.getImageHeight();
    // Cells are square, with each side equal to the board image height.
    j = k = i;

    // one row item per board row, one cell per board column
    for (int row = 0; row < GameBoard.getCellHeight(); row++) {
      ImageAnimation rowItem;
      // Rows and cells are reused when present and created only when missing, so a rebuild keeps
      // existing widgets.
      if (row >= boardView.children.size()) {
        rowItem = ImageAnimation.createItem(i, 0L);
        boardView.children.addElement(rowItem);
      } else {
        rowItem = (ImageAnimation)boardView.children.elementAt(row);
        rowItem.setHeight(i);
      }
      for (int col = 0; col < GameBoard.getCellWidth(); col++) {
        ImageAnimation cell;
        if (col < rowItem.children.size()) {
          cell = (ImageAnimation)rowItem.children.elementAt(col);
          // A reused cell keeps its Vector size and only has its image slots nulled.
          for (int ii = 0; ii < cell.children.size(); ii++) {
            cell.children.setElementAt(null, ii);
          }
          cell.setWidth(j);
          cell.setHeight(k);
        } else {
          cell = ImageAnimation.createCell(null, j, k, 8590589953L);
          rowItem.children.addElement(cell);
        }
        cell.setCount(0);
      }
      rowItem.children.setSize(GameBoard.getCellWidth());
    }

    boardView.children.setSize(GameBoard.getCellHeight());

    boardView.attachTo(this, 0, 0);
    // Rebuilding the grid also clears the transcript and inputBar, then queues the board layout
    // with menuMain.
    this.messages.removeAllElements();

    inputBar.children.removeAllElements();
    setActive(boardItems, menuMain);
    paintItems(null);
    layout();
  }

  /** Fill the grid cells with the images of the sprites placed on the board. */
  protected static void refreshImages()
  {
    Vector boards = GameBoard.getBoards();
    int currentIndex = GameBoard.getCurrentIndex();
    int cols = GameBoard.getCellWidth();

    for (int b = 0; b < boards.size(); b++) {
      SpriteTrack st = (SpriteTrack)boards.elementAt(b);
      if (st == null) {
        continue;
      }

      // Tracks with no position at index 0 for the current board index are skipped.
      int firstPos = st.findX(0, currentIndex);
      if (firstPos < 0) {
        continue;
      }

      // Append the sprite's image to the cell of each of its positions
      for (int pos = 0; ; pos++) {
        int x = st.findX(pos, currentIndex);
        if (x == -1) break;
        if (st.getImage() == null) continue;
        if (x <= 0) continue;

        int col = SpriteTrack.cyclicIndex(x, cols);
        int row = SpriteTrack.lastCellIndex(x, cols);

        ImageAnimation itemRow = (ImageAnimation)boardView.children.elementAt(row);
        if (itemRow == null) continue;
        ImageAnimation cell = (ImageAnimation)itemRow.children.elementAt(col);
        if (cell == null) continue;

        Image img = st.getImage();

        // The count is the number of images already placed in this cell. A slot is overwritten
        // when it exists and appended otherwise, so the Vector only grows.
        int n = cell.getCount();
        Vector cv = cell.children;
        if (n >= cv.size()) {
          cv.addElement(img);
        } else {
          cv.setElementAt(img, n);
        }
        cell.setCount(n + 1);
      }
    }

    // Clear unused slots
    for (int r = 0; r < GameBoard.getCellHeight(); r++) {
      ImageAnimation itemRow = (ImageAnimation)boardView.children.elementAt(r);
      for (int c = 0; c < GameBoard.getCellWidth(); c++) {
        ImageAnimation cell = (ImageAnimation)itemRow.children.elementAt(c);
        if (cell == null) continue;
        int last = cell.getCount();
        for (int k = last; k < cell.children.size(); k++) {
          cell.children.setElementAt(null, k);
        }
        cell.setCount(0);
      }
    }

    boardView.refresh();
  }

  /** Append a message to the chat transcript. */
  public final void addMessage(String message)
  {
	  if (message == null) {
	      return;
	    }
	  // The new entry is selected in both inputBar and footerBar, which share entries, so both
	  // views move to the newest line.
	  this.messages.addElement(message);
	  inputBar.addEntry(message, this.width, 0L, 0, null, false);
	  inputBar.select(this, inputBar.children.size() - 1);
	  footerBar.select(this, footerBar.children.size() - 1);
    footerBar.refresh();
    inputBar.refresh();
}

  public final void updateLayout() {
    // The layout is swapped only when a different one is pending. Board mode also attaches the
    // menu to boardView.
    if ((activeItems != null) && (this.children != activeItems)) {
      this.children = activeItems;
      setMenu(activeMenu);
      paintItems(null);
      layout();
      if (this.children == boardItems) {
        attachMenu(this, boardView);
      }
    }
    boardView.setWidth(this.width); boardView.setBackground(StartupThread.listBackground);
    footerBar.setBackground(StartupThread.listBackground);
    // Sizes are recomputed on every call from the current screen height, using the same formula as
    // the constructor.
    boardView.setHeight(MainCanvas.getScreenHeight() - inputBar.getHeight() - MainCanvas.skinImages[27].getHeight());
    footerBar.setHeight(MainCanvas.getScreenHeight() - MainCanvas.skinImages[27].getHeight() - headerBar.getHeight());
  }

  protected final void onSizeChanged(int newWidth, int newHeight) {
    boardView.setHeight(MainCanvas.getScreenHeight() - inputBar.getHeight() - MainCanvas.skinImages[27].getHeight());
    footerBar.setHeight(MainCanvas.getScreenHeight() - MainCanvas.skinImages[27].getHeight() - headerBar.getHeight());
    boardView.setWidth(newWidth); boardView.setBackground(StartupThread.listBackground);
    footerBar.setBackground(StartupThread.listBackground);
    inputBar.children.removeAllElements();
    // Entries are rebuilt from messages so the text wraps to the new width.
    for (int i = 0; i < this.messages.size(); i++)
      inputBar.addEntry((String)this.messages.elementAt(i), newWidth, 0L, 0, null, false);
  }

  protected final void onEvent(Widget source, int action) {

    if (source == boardView) {
      if (action == 1) {
        String str;
        // Empty or cancelled input sends nothing; accepted text goes out with the board's current
        // selection.
        if (((str = MainCanvas.showTextInput(StartupThread.messageLabel, null, 1000, 0)) != null) && (str.length() > 0)) {
          MessageRecord msg = new MessageRecord(str, GameBoard.getSelection(), false);
          
          this.settings.sendChatLine(msg);
        }
      } else if (action == 3) {
        if (GameBoard.isFlipped()) {
          GameBoard.getCurrentCell();
          GameBoard.selectCurrent();
        }
      } else if ((action == 21) && 
            (GameBoard.getPending() != null)) {
          // List indices start at 0, but placeAt is given 1-based values. For example, row 0 and
          // column 2 give placeAt(3, 1).
          int row = boardView.getSelectedIndex() + 1;
          int col = boardView.getSelectedItem().getSelectedIndex() + 1;
          GameBoard.placeAt(col, row);
          refreshImages();
        }

    }

    if ((source == menuMain) && (action == 2)) {
      ChatScreen.confirmPopup.setMessage(null, StartupThread.gameKeep);
      // Only a result of 2 stops the current chat; either way the screen returns to ChatScreen.
      if (MainCanvas.showModal(ChatScreen.confirmPopup) == 2)
      {
        this.settings.stopCurrentChat();
      }
        
      MainCanvas.setNextScreen(this.ui);

      if (MainCanvas.platformCode == 7)
        MainCanvas.setDefaultCommands();
    }

    if ((source == inputBar) && (action == 3)) {
      // This only records the switch; updateLayout makes it visible.
      setActive(mainItems, chatMenu);
    }
    if (source == chatMenu) {
      if ((action == 1) || (action == 3)) {
        String str;
        if (((str = MainCanvas.showTextInput(StartupThread.messageLabel, null, 1000, 0)) != null) && (str.length() > 0)) {
          MessageRecord msg = new MessageRecord(str, GameBoard.getSelection(), false);

          this.settings.sendChatLine(msg);
        }
      } else if (action == 2) {
        setActive(boardItems, menuMain);
      }
    }
    if ((source == emptyMenu) && (action == 2)) {
      // The pending move is committed before leaving for ChatScreen.
      GameBoard.commitPending();
      MainCanvas.setNextScreen(this.ui);
    }
  }
}
