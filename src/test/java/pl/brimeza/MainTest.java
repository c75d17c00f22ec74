/*
 * Checks that Main shows one row per station with its name and a picture, and that tapping a row
 * starts Player with that row's position.
 */
package pl.brimeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends Radio {

    @Test
    public void listsEveryStationAndOpensTheTappedOne() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = list(main);
        assertEquals(U.stations().length, list.getAdapter().getCount());
        for (int i = 0; i < U.stations().length; i++) {
            View item = list.getAdapter().getView(i, null, list);
            assertEquals(U.stations()[i].name, ((TextView) item.findViewById(R.id.nazwa)).getText().toString());
            // No picture addresses have arrived here, so the drawable comes from the station's
            // built-in resource.
            assertNotNull(((ImageView) item.findViewById(R.id.obraz)).getDrawable());
        }

        // Index 2 is tapped, so the check below proves the extra carries the position rather than
        // a default of 0.
        shadowOf(list).performItemClick(2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Player.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("position", -1));
    }
}
