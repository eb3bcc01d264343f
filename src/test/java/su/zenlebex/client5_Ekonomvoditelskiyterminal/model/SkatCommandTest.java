/*
 * Checks that a semicolon-separated command line splits into a name and parameters and that a
 * parsed command keeps both through a Parcel copy.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkatCommandTest {

    @Test
    public void parsesNameAndParamsKeepingEmptyOnesAndEscapedSemicolons() {
        SkatCommand command = SkatCommand.parse("ORDDETAILS;42;;Lenina 1\\u003B entrance 2;");
        assertTrue(command.is("ORDDETAILS"));
        assertEquals(Arrays.asList("42", "", "Lenina 1; entrance 2", ""), command.getParams());
        // A bare name with no separator gives an empty parameter list, not a single empty
        // parameter.
        assertTrue(SkatCommand.parse("UNBAN").getParams().isEmpty());
    }

    @Test
    public void survivesParcel() {
        Parcel parcel = Parcel.obtain();
        SkatCommand.parse("PROMISEDPAYMENT;True;").writeToParcel(parcel, 0);
        // Rewinds before reading; otherwise CREATOR would start past the written data.
        parcel.setDataPosition(0);
        SkatCommand copy = SkatCommand.CREATOR.createFromParcel(parcel);
        assertTrue(copy.is("PROMISEDPAYMENT"));
        assertEquals(Arrays.asList("True", ""), copy.getParams());
    }
}
