/*
 * Shows a menu list taken from the more_menu string array and opens the fragment for the tapped
 * entry, either in a side pane or in place of the list. updateView builds the adapter, the click
 * listener and the version label. onResume calls it, so all three are rebuilt each time the
 * fragment resumes.
 */
package org.syvanor.android.symptofree.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.model.AppInfo;

/**
 * Fragment with a list of further menu entries; the chosen entry opens its fragment.
 */
public class MoreFragment extends Fragment{
    /**
     * Static, so all instances share the activity that last created a view; the row inflater and
     * the pane check read it.
     */
    private static FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // Inflated without a parent, so layout parameters on the layout's root are not applied.
        return inflater.inflate(R.layout.fragment_more, null);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume(){
        super.onResume();
        updateView();
    }

    public void updateView(){

        String[] data = getResources().getStringArray(R.array.more_menu);

        //creates listview for the menu
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.list_more, data){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Reuses a recycled row when the list provides one and inflates a new row only
                // otherwise.
                if(convertView == null){
                    convertView = activity.getLayoutInflater().inflate(R.layout.list_more, null);
                }

                TextView textView = (TextView)convertView.findViewById(R.id.list_text);
                textView.setText(getItem(position));

                return convertView;
            }
        };

        ((ListView)getView().findViewById(R.id.more_list_view)).setAdapter(adapter);

        // sets onclick listener for the list items in the menu
        ((ListView)getView().findViewById(R.id.more_list_view)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment f = MoreFragment.this;
                // Positions 0 to 6 each pick a fragment; any other position leaves f pointing at
                // this fragment.
                switch(position){

                    case 0:
                        f = new VideoFragment();
                        break;
                    case 1:
                        f = new PreferencesFragment();
                        break;
                    case 2:
                        f = new ReminderFragment();
                        break;
                    case 3:
                        f = new BonusFragment();
                        break;
                    case 4:
                        f = new GameFragment();
                        break;
                    case 5:
                        f = new ManualFragment();
                        break;
                    case 6:
                        f = new SyncFragment();
                        break;
                }

                FragmentManager fm = MoreFragment.this.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // A frame_more2 container in the activity means a two-pane layout. There, the
                // first pick is added with no back-stack entry, and later picks replace it and can
                // be undone with back. Without that pane, the frame_more container is replaced,
                // and back restores what it held before.
                if(activity.findViewById(R.id.frame_more2)!=null){

                    if(fm.findFragmentById(R.id.frame_more2) ==null){
                        ft.add(R.id.frame_more2, f);
                    }
                    else{
                        ft.replace(R.id.frame_more2, f);
                        ft.addToBackStack(null);
                    }
                }else{
                    ft.replace(R.id.frame_more, f);
                    ft.addToBackStack(null);
                }

                // Commits even if the activity has already saved its state; in that case the
                // change can be lost when the state is restored.
                ft.commitAllowingStateLoss();
            }
        });

        //app version display
        TextView version = ((TextView)getView().findViewById(R.id.sas_version));
        version.setText(AppInfo.getInstance().getAppVersion());
    }

    @Override
    public void onStop(){
        super.onStop();
    }
}
