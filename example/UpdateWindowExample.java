/*
 * Feeds an UpdateWindow one step per input line, a second apart, and closes it when input ends, a
 * percent fails to parse or the window is cancelled.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import ru.alsanor.bootstrap.UpdateWindow;

// Plays the bootstrap's part: each line of stdin is a step "PERCENT MESSAGE".
public final class UpdateWindowExample {
    public static void main(String[] args) throws Exception {
        try (UpdateWindow window = new UpdateWindow()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                // Splitting only at the first space keeps any spaces inside the message, and a
                // line with no space gives an empty message.
                String[] step = line.strip().split(" ", 2);
                int percent;
                try { percent = Integer.parseInt(step[0]); }
                catch (NumberFormatException e) { window.error("Неверный процент шага: «" + step[0] + "»"); return; }
                try { window.accept(step.length > 1 ? step[1] : "", percent); }
                catch (CancellationException e) { System.err.println(e.getMessage()); return; }
                Thread.sleep(1000);
            }
        }
    }
}
