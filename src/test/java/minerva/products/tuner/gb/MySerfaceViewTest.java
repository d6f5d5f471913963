/*
 * Calls MySerfaceView's calculation methods directly on a tuner built around a bare SurfaceView,
 * with no activity, surface or audio thread, and checks the fields they set. saisyuu takes cents
 * from A4, as the comments here count them. hz_syori and q_syori1 are fed periods by hand.
 */
package minerva.products.tuner.gb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the tuning rests on: cents to string, note and octave, and the period filters. */
@RunWith(RobolectricTestRunner.class)
public class MySerfaceViewTest {
    Context context = RuntimeEnvironment.getApplication();
    MySerfaceView tuner = new MySerfaceView(context, new SurfaceView(context));

    @Test
    public void lightNeedsStringAndNoteInTune() {
        // -500 cents from A4 is E4, which the test expects to light the upper gauge.
        tuner.saisyuu(-500);
        assertTrue(tuner.ue_light);
        // In tune on the lower gauge (a note exactly) but 400 cents sharp of string 1.
        tuner.saisyuu(-100);
        assertEquals(100, tuner.x_posi_ue);
        assertTrue(tuner.shita_light);
        assertFalse(tuner.ue_light);
    }

    @Test
    public void octaveAndStringEdges() {
        // 50 cents below C4 (-900 from A4) the octave digit turns from 3 to 4.
        tuner.saisyuu(-951);
        assertEquals(3, tuner.scale_ontei);
        tuner.saisyuu(-950);
        assertEquals(4, tuner.scale_ontei);
        // The B3 string lies at -1000 cents and E4 at -500. Their midpoint -750 still counts for
        // string 2, while one cent higher counts for string 1.
        tuner.saisyuu(-750);
        assertEquals(2, tuner.string_number);
        tuner.saisyuu(-749);
        assertEquals(1, tuner.string_number);
    }

    @Test
    public void lowerGaugePinnedOutsideRange() {
        tuner.saisyuu(-5751);
        assertEquals(0, tuner.x_posi_shita);
        assertEquals(3, tuner.scale_number_12);
        assertFalse(tuner.shita_light);
        tuner.saisyuu(1950);
        assertEquals(100, tuner.x_posi_shita);
        assertEquals(7, tuner.scale_number_12);
    }

    @Test
    public void periodRunRestartsWhenMoreThanTenPercentOff() {
        tuner.hz_syori(100);
        // 109 is within 10% of 100, so the run grows to two. 121 is more than 10% above both
        // earlier values, so the run restarts with 121 as its first entry.
        tuner.hz_syori(109);
        assertEquals(2, tuner.sai1_s);
        tuner.hz_syori(121);
        assertEquals(1, tuner.sai1_s);
        assertEquals(121, tuner.sai_q1[0]);
    }

    @Test
    public void resultWithinOnePercentIsBlendedFurtherReplaced() {
        Arrays.fill(tuner.sai_q1, 2000);
        tuner.q_syori1();
        assertEquals(2000, tuner.sqrt_num1_total, 1e-9);
        Arrays.fill(tuner.sai_q1, 2010);
        // 2010 is 0.5% from 2000, so it is averaged with it to give 2005. 2100 is about 4.7% from
        // 2005, so it replaces the value outright.
        tuner.q_syori1();
        assertEquals(2005, tuner.sqrt_num1_total, 1e-9);
        Arrays.fill(tuner.sai_q1, 2100);
        tuner.q_syori1();
        assertEquals(2100, tuner.sqrt_num1_total, 1e-9);
    }
}
