/*
 * The README's start command (scripts/start.sh runs it through surefire; its name keeps it out of
 * `mvn test`): starts MainActivity on the phone of Phone, then takes the user's steps, one a line
 * in -Dstart.steps (# starts a comment), and after the start and after each step writes what is on
 * screen to -Dstart.out (default target/start): NN-step.png and NN-step.txt; the app's log goes
 * to log.txt there. -Dstart.language (a language tag) is the phone's language, set as its user
 * would before the start; Robolectric's en-US otherwise.
 *
 * Steps:  tap ID_OR_TEXT | type ID_OR_TEXT TEXT | drag ID_OR_TEXT DX DY | back | key NAME | wait MS |
 *         wifi on|off | toy ARGS
 */
package start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        for (File old : out.listFiles()) {
            if (old.getName().matches("\\d\\d-.*\\.(png|txt)|log\\.txt")) {
                old.delete();
            }
        }
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(out, "log.txt")), true);
        String language = System.getProperty("start.language", "");
        if (!language.isEmpty()) {
            Locale.setDefault(Locale.forLanguageTag(language));
        }
        Phone.launch();
        Phone.record(out, "00-start");
        int n = 0;
        for (String line : System.getProperty("start.steps", "").split("\n")) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String name = String.format("%02d-%.40s", ++n, line.replaceAll("[^A-Za-z0-9]+", "-"));
            System.out.println("start: " + name);
            try {
                Phone.step(line);
            } finally {
                Phone.record(out, name);
            }
        }
    }
}
