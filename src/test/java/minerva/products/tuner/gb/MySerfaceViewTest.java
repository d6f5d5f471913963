package minerva.products.tuner.gb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;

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
        tuner.saisyuu(-500);
        assertTrue(tuner.ue_light);
        // In tune on the lower gauge (a note exactly) but 400 cents sharp of string 1.
        tuner.saisyuu(-100);
        assertEquals(100, tuner.x_posi_ue);
        assertTrue(tuner.shita_light);
        assertFalse(tuner.ue_light);
    }
}
