/*
 * Reads the recordings folder once, when the screen is created, and shows the file names sorted as
 * a plain text list.
 */
package pl.brimeza;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/** Lists the saved recordings from U.recordings_dir() by name. */
public class Nagrania extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File[] files = U.recordings_dir().listFiles();
        // listFiles returns null when the folder cannot be read, which gives an empty list instead
        // of a crash.
        String[] names = new String[files == null ? 0 : files.length];
        for (int i = 0; i < names.length; i++)
            names[i] = files[i].getName();
        // Plain string order, so the list does not depend on the order the file system returns.
        Arrays.sort(names);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
    }
}
