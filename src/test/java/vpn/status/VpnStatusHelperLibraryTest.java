/*
 * Checks, under Robolectric, what VpnStatusHelper does for each integer variant given to its
 * constructor, calling it as its Android and Flutter callers would. The checks cover the Base64
 * string-list codec and how it fails, crypto engine lookup by algorithm and provider, preference
 * summary text, profile-installer log lines read back through ShadowLog, and the handler built
 * from a messenger Engine. Each test makes its own helpers, so the only thing the tests share is
 * the ShadowLog buffer. The log test counts exact entries, so it relies on that buffer holding no
 * earlier ProfileInstaller lines.
 */
package vpn.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;

import com.peltezo.android.MainActivityChannelsTest;
import com.peltezo.android.MainActivityChannelsTest.Answer;

import message.MethodCall;
import messenger.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** VpnStatusHelper's library pieces, called as their Android and Flutter callers call them. */
@RunWith(RobolectricTestRunner.class)
public class VpnStatusHelperLibraryTest {
    /**
     * Java-serializes any object and Base64-encodes it with flag 0 (the default alphabet, with
     * line breaks). This produces well-formed input of a type the list decoder must refuse, such
     * as a HashMap.
     */
    static String serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        out.flush();
        return Base64.encodeToString(bytes.toByteArray(), 0);
    }

    @Test
    public void stringListsRoundTripAndVariant14KeepsWhatWasStored() throws Exception {
        // Variants 14 and 2 must encode the same list to the same text and differ only when
        // decoding.
        VpnStatusHelper legacy = new VpnStatusHelper(14);
        VpnStatusHelper plain = new VpnStatusHelper(2);
        // The trailing null tells the two decoders apart: variant 14 gives back all three entries,
        // while variant 2 returns only ["alpha", "beta"].
        List<String> list = new ArrayList<>(Arrays.asList("alpha", "beta", null));

        String encoded = plain.encodeStringList(list);
        assertEquals(encoded, legacy.encodeStringList(list));
        assertEquals(list, legacy.decodeStringList(encoded));
        assertEquals(Arrays.asList("alpha", "beta"), plain.decodeStringList(encoded));
    }

    @Test
    public void stringListCodecRefusesOtherTypes() throws Exception {
        // A valid serialized stream of the wrong type, so any failure comes from the type check
        // and not from the stream format.
        String map = serialize(new HashMap<>());
        try {
            new VpnStatusHelper(2).decodeStringList(map);
            fail("decoded a map");
        } catch (Exception e) {
            assertTrue(e instanceof ClassNotFoundException);
        }
        // Variant 2 throws the checked ClassNotFoundException itself, while variant 14 wraps it as
        // the cause of a RuntimeException.
        try {
            new VpnStatusHelper(14).decodeStringList(map);
            fail("decoded a map");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
        // A plain Object makes ObjectOutputStream throw NotSerializableException; the same
        // direct-versus-wrapped split between variants 2 and 14 must hold.
        List<Object> unserializable = new ArrayList<>(Arrays.asList(new Object()));
        try {
            new VpnStatusHelper(2).encodeStringList(unserializable);
            fail("encoded an unserializable element");
        } catch (NotSerializableException expected) {
        }
        try {
            new VpnStatusHelper(14).encodeStringList(unserializable);
            fail("encoded an unserializable element");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof NotSerializableException);
        }
    }

    @Test
    public void cryptoInstanceIsTheVariantsEngineFromTheGivenProvider() throws Exception {
        // Each row gives a variant, the algorithm passed in, and the JCA engine class that variant
        // must return, so the variant alone picks the engine type.
        Object[][] cases = {
            {18, "AES/GCM/NoPadding", Cipher.class},
            {19, "ECDH", KeyAgreement.class},
            {20, "RSA", KeyFactory.class},
            {21, "EC", KeyPairGenerator.class},
            {22, "HmacSHA256", Mac.class},
            {23, "SHA-256", MessageDigest.class},
            {2, "SHA256withRSA", Signature.class},
        };
        for (Object[] c : cases) {
            VpnStatusHelper helper = new VpnStatusHelper((Integer) c[0]);
            String algorithm = (String) c[1];
            Class<?> type = (Class<?>) c[2];
            // With a null provider the result only has to be an engine of the expected type.
            assertTrue(algorithm, type.isInstance(helper.getCryptoInstance(algorithm, null)));
            // The last of the providers that serve it, so that it is not simply the default lookup.
            Provider[] providers = Security.getProviders(type.getSimpleName() + "." + algorithm.split("/")[0]);
            Provider provider = providers[providers.length - 1];
            Object engine = helper.getCryptoInstance(algorithm, provider);
            assertTrue(algorithm, type.isInstance(engine));
            // The engine classes share no common supertype with getProvider, so it is called by
            // reflection; assertSame proves the given provider was used rather than the default.
            assertSame(algorithm, provider, type.getMethod("getProvider").invoke(engine));
        }
    }

    @Test
    public void summaryIsThePreferencesValueOrNotSet() {
        // Preferences need a real Context; the Robolectric application supplies one.
        Context context = RuntimeEnvironment.getApplication();
        EditTextPreference text = new EditTextPreference(context);
        // Variant 5 summarizes an EditTextPreference and variant 2 a ListPreference, and both show
        // "Not set" while no value is stored.
        VpnStatusHelper textSummary = new VpnStatusHelper(5);
        assertEquals("Not set", textSummary.getSummaryText(text).toString());
        text.setText("proxy.example");
        assertEquals("proxy.example", textSummary.getSummaryText(text).toString());

        ListPreference list = new ListPreference(context);
        list.setEntries(new CharSequence[]{"Rule", "Global"});
        list.setEntryValues(new CharSequence[]{"rule", "global"});
        VpnStatusHelper listSummary = new VpnStatusHelper(2);
        assertEquals("Not set", listSummary.getSummaryText(list).toString());
        list.setValue("global");
        // The summary is the entry shown to the user at the stored value's index, so the value
        // "global" reads as "Global".
        assertEquals("Global", listSummary.getSummaryText(list).toString());
    }

    @Test
    public void diagnosticsLogEachResultAndErrorsWithTheirThrowable() {
        VpnStatusHelper helper = new VpnStatusHelper(2);
        helper.onDiagnostic();
        // Indexed by result code; index 0 is never read because the codes start at 1.
        String[] names = {null, "RESULT_INSTALL_SUCCESS", "RESULT_ALREADY_INSTALLED",
            "RESULT_UNSUPPORTED_ART_VERSION", "RESULT_NOT_WRITABLE", "RESULT_DESIRED_FORMAT_UNSUPPORTED",
            "RESULT_BASELINE_PROFILE_NOT_FOUND", "RESULT_IO_EXCEPTION", "RESULT_PARSE_EXCEPTION", "",
            "RESULT_INSTALL_SKIP_FILE_SUCCESS", "RESULT_DELETE_SKIP_FILE_SUCCESS"};
        Throwable failure = new IOException("disk");
        for (int code = 1; code < names.length; code++) {
            // Codes 6 to 8 get a Throwable as data and all other codes get a String, so the check
            // below shows that only error codes attach it.
            helper.onResultCode(code, code >= 6 && code <= 8 ? failure : "data");
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        // One diagnostic line plus eleven result lines gives twelve, which is names.length, and
        // the diagnostic is entry 0.
        assertEquals(names.length, logs.size());
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", logs.get(0).msg);
        for (int code = 1; code < names.length; code++) {
            ShadowLog.LogItem item = logs.get(code);
            boolean error = code >= 6 && code <= 8;
            assertEquals(names[code], item.msg);
            // Codes 6 to 8 must log at ERROR with the very same throwable, and every other code at
            // DEBUG with no throwable.
            assertEquals(error ? Log.ERROR : Log.DEBUG, item.type);
            assertSame(error ? failure : null, item.throwable);
        }

        // Variant 7 must log nothing, so the count stays at names.length after both calls.
        VpnStatusHelper silent = new VpnStatusHelper(7);
        silent.onDiagnostic();
        silent.onResultCode(7, failure);
        assertEquals(names.length, ShadowLog.getLogsForTag("ProfileInstaller").size());
    }

    @Test
    public void messengerConstructorHandsTheChannelToItsQuietInstance() {
        Engine engine = new Engine();
        VpnStatusHelper helper = new VpnStatusHelper(engine);
        // A deferred-component install sent through the engine on that channel must get no reply
        // at all.
        assertFalse(MainActivityChannelsTest.send(engine, "flutter/deferredcomponent", "installDeferredComponent", null).answered);

        Answer own = new Answer();
        // Calling the helper directly does answer, with a null value.
        helper.onMethodCall(new MethodCall("getDeferredComponentInstallState", null), own);
        assertTrue(own.answered);
        assertNull(own.value);
    }
}
