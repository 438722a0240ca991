/*
 * Drives a real UpdateWindow and checks both what it prints and what its Swing frame shows.
 * Standard output and error are swapped for autoflushing UTF-8 buffers around each test, so
 * printed Cyrillic lines compare exactly. The helpers find the single open frame after draining
 * the event thread and search component trees by type. Every test closes its window, so the next
 * test again sees exactly one frame.
 */
package ru.alsanor.bootstrap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// Runs under Xvfb with the real window, as the README says.
class UpdateWindowTest {
    private static final String CANCELLED = "Запуск отменён. Файлы игрока не удалены.";
    /**
     * Kept so restore can put the real streams back after each test.
     */
    private final PrintStream stdout = System.out, stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

    @BeforeEach void capture() { System.setOut(new PrintStream(out, true, UTF_8)); System.setErr(new PrintStream(err, true, UTF_8)); }
    @AfterEach void restore() { System.setOut(stdout); System.setErr(stderr); }

    /**
     * Steps of -5, 40, 40, 30 and 150 should print only three lines: -5 shows as 0%, the repeated
     * 40 and the lower 30 print nothing, and 150 is clamped to 100.
     */
    @Test void progressIsClampedNeverGoesBackAndIsShown() throws Exception {
        String longMessage = "Скачиваем " + "м".repeat(80);
        try (UpdateWindow window = new UpdateWindow()) {
            window.accept("Проверяем манифест", -5);
            window.accept("Скачиваем моды", 40);
            window.accept("Скачиваем моды", 40);
            window.accept("Проверяем подпись", 30);
            window.accept(longMessage, 150);
            Frame frame = frame();
            assertEquals(List.of("[ALSANOR] 0% Проверяем манифест", "[ALSANOR] 40% Скачиваем моды", "[ALSANOR] 100% " + longMessage),
                out.toString(UTF_8).lines().toList());
            assertEquals(100, all(frame, JProgressBar.class).get(0).getValue());
            List<String> labels = all(frame, JLabel.class).stream().map(JLabel::getText).toList();
            assertTrue(labels.contains("100% · Подпись Ed25519 + SHA-256"), labels::toString);
            // The message is 90 characters long, so the expected label is its first 81 characters
            // followed by an ellipsis.
            assertTrue(labels.contains(longMessage.substring(0, 81) + "…"), labels::toString);
        }
    }

    @Test void cancelButtonAndClosingTheWindowCancelTheNextStep() throws Exception {
        try (UpdateWindow window = new UpdateWindow()) {
            Frame frame = frame();
            // The click runs on the event thread as Swing requires, and the cancel only shows at
            // the next accept, which must throw with the fixed message.
            SwingUtilities.invokeAndWait(() -> all(frame, JButton.class).get(0).doClick());
            assertEquals(CANCELLED, assertThrows(CancellationException.class, () -> window.accept("Скачиваем моды", 50)).getMessage());
        }
        try (UpdateWindow window = new UpdateWindow()) {
            Frame frame = frame();
            // A WINDOW_CLOSING event stands for the user closing the window and must cancel the
            // same way as the button.
            SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            assertEquals(CANCELLED, assertThrows(CancellationException.class, () -> window.accept("Скачиваем моды", 50)).getMessage());
        }
    }

    @Test @Timeout(30) void errorPrintsAndShowsAnErrorDialog() throws Exception {
        // Polls on another thread every 50 ms, for up to 10 seconds, for any showing JDialog and
        // clicks the first button of its option pane; it starts before error is called so the
        // dialog is dismissed without a user.
        CompletableFuture<JOptionPane> shown = CompletableFuture.supplyAsync(() -> {
            JOptionPane[] pane = new JOptionPane[1];
            try {
                for (long end = System.currentTimeMillis() + 10_000; pane[0] == null && System.currentTimeMillis() < end; Thread.sleep(50))
                    SwingUtilities.invokeAndWait(() -> { for (Window dialog : Window.getWindows()) if (dialog instanceof JDialog && dialog.isShowing()) {
                        pane[0] = all(dialog, JOptionPane.class).get(0);
                        all(pane[0], JButton.class).get(0).doClick();
                    } });
            } catch (Exception e) { throw new IllegalStateException(e); }
            return pane[0];
        });
        try (UpdateWindow window = new UpdateWindow()) {
            window.error("Подпись манифеста не сходится");
        }
        // Waits for the poller; a null result means no dialog appeared within its 10 seconds.
        JOptionPane pane = shown.get();
        assertNotNull(pane, "no error dialog");
        assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
        assertTrue(String.valueOf(pane.getMessage()).contains("Подпись манифеста не сходится"));
        // The message goes to standard error with the same prefix as progress lines, and nothing
        // else may be printed there.
        assertEquals("[ALSANOR] Подпись манифеста не сходится", err.toString(UTF_8).strip());
    }

    @Test void closeTakesTheWindowAway() throws Exception {
        UpdateWindow window = new UpdateWindow();
        Frame frame = frame();
        window.close();
        // Lets anything close queued on the event thread run before the frame is checked.
        SwingUtilities.invokeAndWait(() -> {});
        assertFalse(frame.isDisplayable());
    }

    // The one open frame, once the event thread has run what was queued before.
    private static Frame frame() throws Exception {
        SwingUtilities.invokeAndWait(() -> {});
        Frame[] open = Arrays.stream(Frame.getFrames()).filter(Frame::isDisplayable).toArray(Frame[]::new);
        // Exactly one displayable frame must exist, so a window left over from another test fails
        // here.
        assertEquals(1, open.length);
        return open[0];
    }

    /**
     * Searches depth first, so get(0) is the first match in the order the containers list their
     * children.
     */
    private static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : root.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            // A container that matches is still searched, so matches nested inside it come right
            // after it.
            if (component instanceof Container inner) found.addAll(all(inner, type));
        }
        return found;
    }
}
