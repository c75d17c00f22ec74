/*
 * Builds a ListView over U.stations() and makes it the whole screen. Rows are inflated from
 * R.layout.kanal and filled with each station's name and picture, and a tap starts Player with the
 * row's position as the "position" extra. Picture addresses live in icon_urls, indexed by
 * Station.i. updateUI swaps that array and asks the adapter to redraw, so rows move from the
 * built-in drawable to the loaded picture.
 */
package pl.brimeza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Launcher screen: the list of stations, each with its picture and name; a tap opens the station's
 * Player. PlayingService hands over the pictures scraped from the stations' pages.
 */
public class Main extends AppCompatActivity {
    /** Static handle that the service and the exit paths use; set in onCreate, cleared in onDestroy. */
    static Main mThis;
    /**
     * Starts with one null slot per station, so every row shows the station's built-in drawable
     * until updateUI supplies addresses.
     */
    String[] icon_urls = new String[U.stations().length];
    ArrayAdapter<Station> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;

        adapter = new ArrayAdapter<Station>(this, R.layout.kanal, U.stations()) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled row is reused as it is, and both of its views are rewritten below, so
                // an old row's picture never stays behind.
                if (view == null)
                    view = getLayoutInflater().inflate(R.layout.kanal, parent, false);
                Station station = getItem(position);
                ((TextView) view.findViewById(R.id.nazwa)).setText(station.name);
                ImageView obraz = view.findViewById(R.id.obraz);
                // Indexing by station.i relies on each Station's i matching its place in
                // U.stations(). While Glide loads, it shows the built-in drawable as placeholder.
                if (icon_urls[station.i] != null)
                    Glide.with(getApplicationContext()).load(icon_urls[station.i]).placeholder(station.imgres).into(obraz);
                else
                    obraz.setImageResource(station.imgres);
                return view;
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, Player.class).putExtra("position", position)));
        setContentView(list);
    }

    @Override
    protected void onDestroy() {
        mThis = null;
        super.onDestroy();
    }

    /** Shows the stations' pictures from these addresses; a null address keeps the built-in one. */
    public void updateUI(String[] icon_urls) {
        // Copied, so later writes to the caller's array do not change the rows until the next
        // updateUI.
        this.icon_urls = icon_urls.clone();
        adapter.notifyDataSetChanged();
    }
}
