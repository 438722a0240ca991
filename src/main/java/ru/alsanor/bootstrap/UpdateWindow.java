/*
 * Shows a progress window for an update run and serves as its progress callback. The constructor
 * builds the window on the Swing event thread, unless the environment is headless, in which case
 * only console logging happens. Each accept call checks a cancel flag, which the button or the
 * window's close box sets, and then clamps the percentage, logs it and queues a UI refresh. The
 * error method reports a failure in a blocking dialog, and close releases the window.
 */
package ru.alsanor.bootstrap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Taskbar;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * As a BiConsumer of message and percent, it can be passed straight to code that reports progress,
 * and AutoCloseable lets a try-with-resources block dispose the window.
 */
public final class UpdateWindow implements AutoCloseable, BiConsumer<String, Integer> {
    private JFrame frame;
    private JLabel text;
    private JLabel percent;
    private JProgressBar bar;
    /**
     * Atomic because the event thread sets it while the thread calling accept reads it.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Starts at -1 so that the first report, even at 0%, counts as a change and gets logged.
     */
    private int previous = -1;

    /**
     * invokeAndWait makes sure the UI fields are assigned before the constructor returns, and a
     * failure while building the window surfaces here as a checked exception.
     */
    public UpdateWindow() throws Exception {
        // When headless, frame and the labels stay null, and each later method checks frame before
        // touching them.
        if (GraphicsEnvironment.isHeadless()) return;
        SwingUtilities.invokeAndWait(() -> {
            Color background = new Color(13, 14, 18), muted = new Color(160, 163, 178), accent = new Color(239, 54, 85);
            frame = new JFrame("ALSANOR — обновление сборки");
            // Closing the window does not dispose it; the listener below only requests
            // cancellation, and the frame stays until close().
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent event) { cancelled.set(true); } });
            JPanel panel = new JPanel();
            panel.setBackground(background);
            panel.setBorder(new EmptyBorder(32, 34, 28, 34));
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            JLabel brand = new JLabel("K  /  ALSANOR");
            brand.setForeground(accent);
            brand.setFont(new Font("Segoe UI", Font.BOLD, 26));
            panel.add(brand);
            panel.add(Box.createVerticalStrut(24));
            JLabel headline = new JLabel("Готовим твой следующий вход");
            headline.setForeground(Color.WHITE);
            headline.setFont(new Font("Segoe UI", Font.BOLD, 23));
            panel.add(headline);
            panel.add(Box.createVerticalStrut(10));
            JLabel edition = new JLabel("Официальная сборка · Minecraft 1.21.1 · NeoForge");
            edition.setForeground(muted);
            edition.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            panel.add(edition);
            panel.add(Box.createVerticalStrut(30));
            text = new JLabel("Проверяем подписанные обновления…");
            text.setForeground(Color.WHITE);
            text.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            panel.add(text);
            panel.add(Box.createVerticalStrut(12));
            bar = new JProgressBar(0, 100);
            bar.setForeground(new Color(42, 190, 107));
            bar.setBackground(new Color(38, 40, 49));
            bar.setBorderPainted(false);
            // BoxLayout lets the bar stretch in width but caps its height at 9 pixels.
            bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 9));
            panel.add(bar);
            panel.add(Box.createVerticalStrut(12));
            percent = new JLabel("0% · Подпись Ed25519 + SHA-256");
            percent.setForeground(muted);
            panel.add(percent);
            panel.add(Box.createVerticalStrut(20));
            JButton button = new JButton("Отменить запуск");
            button.setFocusable(false);
            button.addActionListener(event -> cancelled.set(true));
            panel.add(button);
            frame.setContentPane(panel);
            frame.setSize(670, 360);
            frame.setResizable(false);
            frame.setLocationRelativeTo(null);
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(accent);
            g.fillRoundRect(0, 0, 64, 64, 18, 18);
            g.setColor(Color.WHITE);
            g.setFont(new Font("Segoe UI", Font.BOLD, 46));
            g.drawString("K", 15, 49);
            g.dispose();
            frame.setIconImage(image);
            frame.setVisible(true);
        });
    }

    /**
     * Cancellation only takes effect here, at the next progress report, by throwing into the
     * caller. A null raw fails with a NullPointerException when it is unboxed.
     */
    @Override public void accept(String message, Integer raw) {
        if (cancelled.get()) throw new CancellationException("Запуск отменён. Файлы игрока не удалены.");
        // clamp to 0..100 and never let the shown progress move backwards
        int progress = Math.max(previous, Math.max(0, Math.min(100, raw)));
        // Only changes are printed, so repeated reports at the same percent do not flood the
        // console.
        if (progress != previous) { System.out.println("[ALSANOR] " + progress + "% " + message); previous = progress; }
        if (frame == null) return;
        SwingUtilities.invokeLater(() -> {
            // Messages longer than 84 characters are cut to 81 characters plus an ellipsis, so the
            // label stays on one line.
            text.setText(message.length() > 84 ? message.substring(0, 81) + "…" : message);
            bar.setValue(progress);
            percent.setText(progress + "% · Подпись Ed25519 + SHA-256");
            // The taskbar may be unavailable on this platform, and those failures are ignored so
            // that progress display never aborts the update.
            try {
                Taskbar taskbar = Taskbar.getTaskbar();
                if (taskbar.isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW)) taskbar.setWindowProgressState(frame, Taskbar.State.NORMAL);
                if (taskbar.isSupported(Taskbar.Feature.PROGRESS_VALUE_WINDOW)) taskbar.setWindowProgressValue(frame, progress);
            } catch (UnsupportedOperationException | SecurityException ignored) {}
        });
    }

    /**
     * Blocks the caller until the user dismisses the dialog. Without a window, the message only
     * goes to stderr.
     */
    public void error(String message) throws Exception {
        System.err.println("[ALSANOR] " + message);
        if (frame != null) SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(frame,
            "Запуск остановлен.\n\n" + message + "\n\nПроверь подключение и запусти профиль ещё раз.\nТвои миры и посторонние моды не удалены.",
            "ALSANOR", JOptionPane.ERROR_MESSAGE));
    }

    @Override public void close() {
        // invokeLater queues disposal behind any UI updates still pending from accept, so those
        // run before the frame goes away.
        if (frame != null) SwingUtilities.invokeLater(() -> {
            try { Taskbar.getTaskbar().setWindowProgressState(frame, Taskbar.State.OFF); } catch (Exception ignored) {}
            frame.dispose();
        });
    }
}
