/*
 * Base class for the app's fragments. It binds each fragment to its host activity through
 * FragmentInterface in onAttach and carries a FragmentNames tag that subclasses set in their
 * constructors. It also offers helpers that add a titled row to a container: each one inflates a
 * row layout, writes the title, appends the row to the given view and returns the inner widget for
 * the caller to fill or read. Subclasses use mInterface to look up or swap fragments and to report
 * a beacon picked from a list.
 */
package com.bratavio.beaconmaker.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bratavio.beaconmaker.R;
import com.bratavio.beaconmaker.constants.FragmentNames;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.google.android.gms.analytics.Tracker;

public class BaseFragment extends Fragment {

    /**
     * Host activity seen through its callback interface. It is set in onAttach and stays null
     * until then, so subclasses may only call it after attachment.
     */
    protected FragmentInterface mInterface;
    /**
     * Tag the host uses with getFragment and swapFragment. Subclasses set it in their
     * constructors, as BeaconDetailsFragment does.
     */
    private FragmentNames mFragmentName;

    public FragmentNames getFragmentName() {
        return mFragmentName;
    }

    public void setFragmentName(FragmentNames fragmentName) {
        this.mFragmentName = fragmentName;
    }

    protected Tracker mTracker;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time when the host does not implement FragmentInterface. The
        // exception is rethrown with the activity's description, so the crash names the host at
        // fault.
        try {
            mInterface = (FragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInterface");
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to the action-bar button.
     */
    public void onActionBarRightButtonPressed(View view) {

    }

    protected TextView addTextView(View view, LayoutInflater inflater, String title){
        // The row is inflated with attachToRoot false and then added by addView, so it keeps its
        // layout params. view must be a ViewGroup or the cast throws. Rows appear in the order the
        // helpers are called, and the returned detail TextView belongs to the new row.
        View treeviewTextLayout = inflater.inflate(R.layout.common_detail_text,
                (ViewGroup) view, false);
        ((TextView) treeviewTextLayout.findViewById(R.id.title))
                .setText(title);
        ((ViewGroup) view)
                .addView(treeviewTextLayout);

        return (TextView) treeviewTextLayout.findViewById(R.id.detail);
    }

    /**
     * Same pattern for a switch row, except the title is written on the switch itself and that
     * same switch is returned.
     */
    protected Switch addSwicth(View view, LayoutInflater inflater, String title){
        View treeviewSwitchLayout = inflater.inflate(R.layout.common_detail_configure_buttons,
                (ViewGroup) view, false);
        ((Switch) treeviewSwitchLayout.findViewById(R.id.activate))
                .setText(title);
        ((ViewGroup) view)
                .addView(treeviewSwitchLayout);

        return (Switch) treeviewSwitchLayout.findViewById(R.id.activate);
    }

    protected EditText addEditTextView(final View view, LayoutInflater inflater,
                                       String title){
        // The returned EditText is the caller's handle for reading what the user typed into this
        // row.
        View treeviewTextEdit = inflater.inflate(R.layout.common_detail_edit,
                (ViewGroup) view, false);
        ((TextView) treeviewTextEdit.findViewById(R.id.title))
                .setText(title);
        ((ViewGroup) view).addView(treeviewTextEdit);

        return (EditText) treeviewTextEdit.findViewById(R.id.detail);
    }

    protected EditText addEditTextView(final View view, LayoutInflater inflater,
                                       String title, boolean pass) {
        // Same as the three-argument overload, except the field's input type is set to a masked
        // text password.
        View treeviewTextEdit = inflater.inflate(R.layout.common_detail_edit,
                (ViewGroup) view, false);
        ((TextView) treeviewTextEdit.findViewById(R.id.title))
                .setText(title);
        ((ViewGroup) view)
                .addView(treeviewTextEdit);
        ((EditText) treeviewTextEdit.findViewById(R.id.detail))
                .setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        return (EditText) treeviewTextEdit.findViewById(R.id.detail);
    }

    /**
     * Navigation callbacks the host activity must provide: find a fragment by name, take the
     * beacon chosen in a list, and swap the visible fragment, optionally putting the change on the
     * back stack.
     */
    public interface FragmentInterface {
        public Fragment getFragment(FragmentNames fragmentName);

        public void onBeaconSelectedFromList(Beacon beacon);

        public void swapFragment(FragmentNames fragment, boolean addToBackStack);
    }
}
