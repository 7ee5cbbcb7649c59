/*
 * Shows a grid of stock items whose list comes from the Firebase Remote Config value "StockKey".
 * onCreateView inflates the layout and sets up Remote Config with local defaults. onResume calls
 * fetchStockList while dataLoaded is false. The fetch callback parses the value as a JSON array
 * into stockFiles, sorts it and hands it to a StockAdapter created on first use. onCreateView must
 * run before any fetch, since the callback needs remoteConfig and stockRecyclerView.
 */
package com.peltenix.challa.neon.album;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockFragment extends Fragment {

    /**
     * Kept across fetches and cleared only when a fetch yields a non-empty array, so after onStop
     * a failed or empty fetch shows the earlier items again.
     */
    ArrayList<StockItem> stockFiles = new ArrayList<>();
    RecyclerView stockRecyclerView;
    private StockAdapter stockAdapter;

    View rootView;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Set as soon as a fetch succeeds. While it is true, onResume() does not fetch again; onStop()
     * clears it.
     */
    boolean dataLoaded = false;

    private void bindViews() {
        stockRecyclerView = rootView.findViewById(R.id.stock_recycler_view);
    }

    /**
     * Fetches only when no successful fetch has been recorded since the last reset in onStop().
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!dataLoaded) {
            fetchStockList();
        }
    }

    /**
     * Empties the adapter and clears dataLoaded, so the next onResume() fetches again. If no adapter
     * was ever created, nothing is reset.
     */
    @Override
    public void onStop() {
        super.onStop();
        if( stockAdapter != null ) {
            stockAdapter.setItems(null);
            dataLoaded = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_stocks, container, false);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSetting = new FirebaseRemoteConfigSettings.Builder();
        configSetting.setDeveloperModeEnabled(false);
        remoteConfig.setConfigSettings(configSetting.build());
        remoteConfig.setDefaults(R.xml.remote_default_configs);

        bindViews();
        return rootView;
    }

    public void fetchStockList() {

        // The argument is the cache expiration in seconds, so within an hour of the last fetch the
        // values may come from the cache. The listener is tied to the activity's lifecycle.
        remoteConfig.fetch(3600L)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // A failed fetch, or a finishing or destroyed activity, skips parsing but
                        // still reaches the sort and adapter update below with whatever stockFiles
                        // already holds.
                        if (task.isSuccessful() &&  !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            // Set before parsing, so an empty, invalid or malformed value still
                            // counts as loaded and onResume() will not retry.
                            dataLoaded = true;
                            remoteConfig.activateFetched();

                            String stockfileString = remoteConfig.getString("StockKey");

                            // An empty value is only logged; a non-empty value that fails
                            // AppUtils.isValidFormat is dropped without a log.
                            if( (stockfileString.length() > 0 ) &&  (AppUtils.isValidFormat(stockfileString))) {
                                // drop the 10-character prefix and the trailing character around the JSON array
                                stockfileString = stockfileString.substring(10, stockfileString.length()-1);
                                // Example: a 14-character value keeps indices 10 to 12, three
                                // characters. The value needs at least 11 characters for substring
                                // to succeed.
                                Log.e("JSON", stockfileString);

                                try {
                                    JSONArray jsonArray = new JSONArray(stockfileString);

                                    if(jsonArray.length() > 0 ){
                                        // Clearing before the loop means a JSONException on a
                                        // later element, such as a missing "rank", leaves only the
                                        // earlier elements in the list.
                                        stockFiles.clear();
                                        for( int i = 0; i<jsonArray.length(); i++){
                                            JSONObject obj = jsonArray.getJSONObject(i);
                                            Logger.log( "stock fetched " + i + "  name=" + obj.getString("file_name"));
                                            StockItem item = new StockItem();
                                            item.setPath(obj.getString("file_name"));
                                            item.setOrder(obj.getInt("rank"));
                                            stockFiles.add(item);
                                        }
                                    }

                                } catch (JSONException e) {
                                    Log.e("JSONError", "JSONError");
                                }


                            } else if( stockfileString.length() ==0) {
                                Logger.log( "image list length = 0");
                            }

                        } else {
                            Log.e("internet", "fail");

                        }

                        // The order comes from StockItem's compareTo, not from the order in the
                        // array.
                        Collections.sort(stockFiles);

                        if(stockFiles.size() > 0 ) {
                            // The adapter and the three-column layout manager are attached once,
                            // on the first non-empty result; later results only replace the
                            // adapter's items.
                            if( stockAdapter == null ) {
                                stockAdapter = new StockAdapter(getActivity(), stockFiles);
                                stockRecyclerView.setAdapter(stockAdapter);
                                stockRecyclerView.setLayoutManager(new SpanningGridLayoutManager(getContext(), 3));
                            } else {
                                stockAdapter.setItems(stockFiles);
                            }
                        }
                        else {
                            Logger.log( "fetched No Stock Files !!");
                        }

                    }
                });

    }

}
