/*
 * Declares only the static handle mThis, which the exit paths read to close this screen.
 */
package pl.brimeza;

import android.support.v7.app.AppCompatActivity;

/** Screen that the exit paths close when it is open; no screen opens it yet. */
public class Browser extends AppCompatActivity {
    static Browser mThis;
}
