/*
 * Checks that a rates file written in the layout the RTS command uses can be read back by
 * Taxometer. That layout is a key line, then one JSON tariff per line, each ending in a newline,
 * in UTF-8, through a CipherOutputStream with RatesCipher's encrypt cipher. An anonymous
 * SkatService gets the application context without being started, which is all Taxometer needs
 * here. The raw file must not show a tariff name in plain text. A new Taxometer must then load the
 * file, take the first line as its key, and find tariffs by id and by name.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.CipherOutputStream;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr.Taxometer;

@RunWith(RobolectricTestRunner.class)
public class RatesCipherTest {

    @Test
    public void ratesFileRoundTripsThroughTheCipherUnderItsKey() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        SkatService service = new SkatService() {
            {
                // Runs in the instance initializer, so the service has a base context before
                // Taxometer uses it.
                attachBaseContext(context);
            }
        };
        // так пишет команда RTS: ключ, затем тарифы, по строке
        BufferedOutputStream stream = new BufferedOutputStream(new CipherOutputStream(
                context.openFileOutput("rates", 0), RatesCipher.getEncryptCipher()));
        for (String line : new String[]{"k-2024", "{\"id\":1,\"name\":\"Город\",\"km_price\":20}",
                "{\"id\":2,\"name\":\"Аэропорт\",\"fixed\":true,\"price\":900}"}) {
            stream.write(String.format("%s\n", line).getBytes("UTF-8"));
        }
        // Closing flushes the buffer and lets CipherOutputStream finish the cipher's last block;
        // without it the file would be cut short and unreadable.
        stream.close();
        // Reads the raw bytes only to search them for plain text; the decoded characters are
        // otherwise meaningless.
        String stored = new String(Files.readAllBytes(new File(context.getFilesDir(), "rates").toPath()), StandardCharsets.UTF_8);
        assertFalse(stored.contains("Город"));

        // новый процесс: ключа тарифов в памяти нет, файл читается ключом приложения
        Taxometer taxometer = new Taxometer(service);
        // Nothing from the write above is held in memory, so a true result means the file was
        // decrypted and parsed.
        assertTrue(taxometer.loadTariffs());
        assertEquals("k-2024", taxometer.tariffsKey);
        assertEquals("Аэропорт", taxometer.findRate(2).getName());
        // getId returns an Integer object, hence Integer.valueOf for a matching equals check.
        assertEquals(Integer.valueOf(1), taxometer.findRateByName("Город").getId());
    }
}
