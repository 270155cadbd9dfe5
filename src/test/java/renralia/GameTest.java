/*
 * Plays games through the bot on number 777 from one phone (1001) that is logged in once. Tests
 * run in name order. a opens Tic-tac-toe from the bot's extras menu, chats, and plays five moves
 * to a draw. It then takes a new game and stops it. b has Bob (1002) send start messages to 777
 * and checks that the phone's refusal and acceptance reach him, then plays one move as O. c checks
 * SpriteTrack and GameBoard directly, without the network. move, stop and await each wait on text
 * until the expected step shows.
 */
package renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.MainCanvas;
import renralia.board.GameBoard;
import renralia.board.SpriteTrack;
import renralia.storage.Messenger;

/** Games through the stand-in bot on 777: against the bot from the menu, then a contact's invitation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.start();
        Phone.newAccount(1001, "secret1", -6);
        Phone.closeAlerts(StartupThread.importEnd);
    }

    /**
     * Reads only the current screen. move also reads the top screen because some lines arrive in a
     * popup.
     */
    private static boolean shows(String text) {
        return Phone.text(MainCanvas.getCurrentScreen()).contains(text);
    }

    /** Arrow keys, then fire on the board, then waits for the bot's line. */
    private static void move(String botLine, int... arrows) throws Exception {
        // The arrows act on where the cursor was left by the previous move, so each call's keys
        // depend on the ones before.
        for (int k : arrows) {
            Phone.press(k);
        }
        Phone.press(-5);
        Phone.waitFor(botLine, 20, () -> shows(botLine) || Phone.text(MainCanvas.getTopScreen()).contains(botLine));
    }

    private static void stop() throws Exception {
        Phone.settle();
        Phone.press(-7);
        // -7 on the board asks a question, and -7 answers it. The wait then needs both the chat
        // screen and no pending game.
        Phone.answer(ChatScreen.confirmPopup, -7);
        Phone.waitFor("the chat screen, no game", 10, () -> MainCanvas.getCurrentScreen() == ChatScreen.getInstance()
                && GameBoard.getPending() == null);
    }

    @Test
    public void a_listedGamePlayedToADrawAgainstTheBotThenAgainThenStopped() throws Exception {
        // The menu entry is only useful once the bot's game list and its status have arrived.
        Phone.waitFor("the bot's list and status", 20, () -> GameBoard.getFullNames().contains("Tic-tac-toe")
                && Messenger.getInstance().findContact(777).status == 2);
        Phone.grid(777, StartupThread.extrasLabel);
        Phone.press(-5);
        Phone.focusOn(w -> StartupThread.gamesLabel.equals(w.getText()));
        Phone.press(-5);
        Phone.focusOn(w -> "Tic-tac-toe".equals(w.getText()));
        Phone.press(-5);
        // The board is ready when the game screen shows, GameBoard.isFlipped() holds and four
        // boards are loaded.
        Phone.waitFor("the board", 30, () -> MainCanvas.getCurrentScreen() == GameScreen.getInstance()
                && GameBoard.isFlipped() && GameBoard.getBoards().size() == 4);
        Phone.settle();

        // The left soft key opens typing. The line must show as sent (">") and as the bot's echo
        // ("<Bot: …").
        Phone.press(-6);
        Phone.type("good luck");
        Phone.waitFor("the chat line both ways", 20, () -> shows(">good luck") && shows("<Bot: I read you: good luck"));

        move("Bot: 2,2", -4);
        move("Bot: 3,1", -3);
        move("Bot: 1,2", -2, -2);
        move("Bot: 3,3", -1, -4, -4);
        // The fifth move ends the game. The play-again question comes in a popup, together with
        // the draw text.
        move(StartupThread.gameDoYouWantPlayAgain, -2, -3);
        assertTrue(Phone.text(MainCanvas.getTopScreen()).contains("Draw. Game over."));
        Phone.answer(ChatScreen.confirmPopup, -6);
        Phone.waitFor("a new game", 30, () -> GameBoard.getPending() != null && GameBoard.isFlipped()
                && shows("You play X"));
        stop();
    }

    @Test
    public void b_invitationFromAContactRefusedThenAccepted() throws Exception {
        Peer bob = new Peer(1002, "secret2", 1001);
        // The invitation popup names Bob, the game's full name and the play question.
        bob.send(777, "!start;ttt;1001;;;;");
        Phone.waitFor("the invitation", 20, () -> Phone.text(MainCanvas.getTopScreen())
                .contains("Bob" + StartupThread.gameInvitation + "Tic-tac-toe. " + StartupThread.gameDoYouWantPlay));
        // -7 declines. Bob must then get a line from 777 containing the given part.
        Phone.answer(ChatScreen.confirmPopup, -7);
        await(bob, "1001 odrzuci");

        bob.send(777, "!start;ttt;1001;;;;");
        Phone.answer(ChatScreen.confirmPopup, -6);
        await(bob, "1001 przyj");
        // The third start after acceptance gives the phone the board as O.
        bob.send(777, "!start;ttt;1001;;;;");
        Phone.waitFor("the board as O", 30, () -> shows("You play O"));
        // Bob's move from the bot's side hands the turn to the phone.
        bob.send(777, "!move;ttt;c;2;2;;");
        Phone.waitFor("the turn", 20, () -> shows("Your move.") && GameBoard.isFlipped());
        Phone.press(-4);
        Phone.press(-5);
        // One arrow from the cursor's start, then fire. Bob receives it as o at 2,1.
        await(bob, ";o;2;1;");
        stop();
        // Stopping also tells Bob that 1001 left.
        await(bob, "1001 left the game.");
    }

    @Test
    public void c_boardTrackKeepsItsPointsAndEmptyImageTableHasNoHeight() {
        // a point the track does not hold leaves it as it is
        SpriteTrack track = new SpriteTrack(false);
        // With points (1,1) and (5,2), removing (9,3) changes nothing, and findX(1,2) still gives
        // 5. Once (1,1) is removed, the same point answers findX(0,2), and findX(1,2) gives -1.
        track.addPoint(1, 1);
        track.addPoint(5, 2);
        track.removePoint(9, 3);
        assertEquals(5, track.findX(1, 2));
        track.removePoint(1, 1);
        assertEquals(5, track.findX(0, 2));
        assertEquals(-1, track.findX(1, 2));
        // another game drops the images; the board's cells are then 0 high until its own load
        GameBoard.setPending("none", -1);
        assertEquals(0, GameBoard.getImageHeight());
    }

    private static void await(Peer peer, String part) throws InterruptedException {
        // Discards each message from 777 that lacks the part and reads the next.
        while (!peer.awaitMessage(777, 20).contains(part)) {
        }
    }
}
