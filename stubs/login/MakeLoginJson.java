/*
 * Generator of src/main/assets/login.json, the encrypted asset the app reads at start
 * (mobile/common/AppUtils.loadLoginJson): the stand-in client of stubs/server/clients.properties
 * as {toy: clientId, user: clientSecret, password: accessToken, productID}, encrypted by the app's
 * own util.AppUtils.encryptAes under the keys of the stand-in native library stubs/native/bazinga.c.
 * Run from the repository root after "mvn compile" (it builds target/classes and target/native):
 *   java -cp target/classes:<the android-all jar of pom.xml> -Djava.library.path=target/native \
 *        stubs/login/MakeLoginJson.java
 */
import android.content.ContextWrapper;

import com.draletix.NativeLibLoader;
import com.draletix.util.AppUtils;

import org.json.JSONObject;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class MakeLoginJson {
    public static void main(String[] args) throws Exception {
        Properties client = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/server/clients.properties"))) {
            client.load(in);
        }
        JSONObject login = new JSONObject();
        login.put("toy", client.getProperty("clientId"));
        login.put("user", client.getProperty("clientSecret"));
        login.put("password", client.getProperty("accessToken"));
        login.put("productID", client.getProperty("productID"));

        // loaded the app's way, so that the library binds to the class loader of BazingaSerializer
        NativeLibLoader.loadNativeLibrary(new ContextWrapper(null), "bazinga");
        String encrypted = AppUtils.encryptAes(login.toString());
        if (encrypted == null) {
            throw new IllegalStateException("encryptAes failed");
        }
        Files.createDirectories(Paths.get("src/main/assets"));
        Files.write(Paths.get("src/main/assets/login.json"), encrypted.getBytes(StandardCharsets.UTF_8));
    }
}
