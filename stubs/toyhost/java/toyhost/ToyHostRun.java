/*
 * The toy-side host's command (scripts/toyhost.sh runs it through surefire; its name keeps it out
 * of `mvn test`): starts the toy (ToyHost), runs the job -Dtoyhost.job on the input
 * -Dtoyhost.input (its words one a line) and prints the result; the toy's log goes to
 * target/toyhost/log.txt.
 *
 * Jobs:  message JSON | activity HANDLE | alarm HANDLE HH:MM | pack ID | sound NAME
 *        | wifi SSID PASSWORD | avs CODE
 */
package toyhost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ToyHostRun {

    @Test
    public void run() throws Exception {
        File out = new File("target/toyhost");
        out.mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(out, "log.txt")), true);
        String job = System.getProperty("toyhost.job", "");
        String[] in = (System.getProperty("toyhost.input", "").trim() + "\n\n").split("\n");
        ToyHost toy = ToyHost.get();
        Object result;
        switch (job) {
        case "message":
            result = toy.message(in[0]);
            break;
        case "activity":
            result = toy.activity(in[0]);
            break;
        case "alarm":
            result = toy.alarm(in[0], in[1]);
            break;
        case "pack":
            result = toy.pack(in[0]);
            break;
        case "sound":
            result = toy.sound(in[0]);
            break;
        case "wifi":
            result = toy.wifi(in[0], in[1]);
            break;
        case "avs":
            result = toy.avs(in[0]);
            break;
        default:
            throw new IllegalArgumentException("no such job: " + job);
        }
        System.out.println("toyhost " + job + ": " + result);
    }
}
