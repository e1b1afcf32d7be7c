/*
 * Runs the SDK as a host app would: init with example.appId, poll until any callback, open a
 * reader, read each hex id from example.cards and then an empty-id tag, and destroy. Output goes
 * to stdout, ending with every verify and report body the server received. Nothing is asserted, so
 * the run fails only on an exception.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.sunmi.eidlibrary.EidCall;
import com.sunmi.eidlibrary.EidReader;
import com.sunmi.eidlibrary.EidSDKFactory;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AuthServer;

/**
 * The host app's part, under Robolectric: authorizes an app id at the server stand-in, reads each
 * card (hex ids), then a tag with no id, and destroys. Plain `mvn test` skips it; run it with
 * mvn -q test -Dtest=EidExample -Dexample.appId=my-app -Dexample.cards=04A1B2C3,04D4E5F6
 */
@RunWith(RobolectricTestRunner.class)
public class EidExample {

    private static Tag tag(byte[] id) {
        return Tag.createMockTag(id, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
    }

    @Test
    public void run() throws Exception {
        AuthServer server = new AuthServer();
        System.setProperty("eid.baseUrl", server.baseUrl());
        // One-element array so the lambda can store the last code; the loop below stops at the
        // first callback, success or failure.
        int[] answer = {0};
        EidCall call = (code, msg) -> {
            System.out.println("callback " + code + ": " + msg);
            answer[0] = code;
        };
        EidSDKFactory.init(RuntimeEnvironment.getApplication(), System.getProperty("example.appId", "example-app"), call);
        // Up to 100 rounds of 50 ms with main-looper idling, the same wait the tests use; the
        // reader is opened even if init failed or timed out.
        for (int i = 0; i < 100 && answer[0] == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        EidReader reader = EidSDKFactory.openReader(1, call);
        for (String card : System.getProperty("example.cards", "04A1B2C3,04D4E5F6").split(",")) {
            System.out.println("card " + card);
            // parseHex throws IllegalArgumentException on an odd length or a non-hex character,
            // for example "04A1B2C".
            reader.read(tag(HexFormat.of().parseHex(card.trim())));
        }
        System.out.println("tag with no id");
        // An empty id makes the read fail with the -3 message.
        reader.read(tag(new byte[0]));
        EidSDKFactory.destroy();
        // Reports are uploaded on background threads, so wait up to about 5 s for two of them
        // before printing.
        for (int i = 0; i < 100 && server.reportBodies.size() < 2; i++) {
            Thread.sleep(50);
        }
        server.verifyBodies.forEach(body -> System.out.println("verify received: " + body));
        server.reportBodies.forEach(body -> System.out.println("report received: " + body));
        server.server.stop(0);
    }
}
