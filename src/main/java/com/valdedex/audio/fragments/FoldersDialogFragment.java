/*
 * Builds a dialog that lists candidate storage roots and lets the user pick one as the download
 * location. The candidates are the app's own files directory, paths read from the storage
 * environment variables, and removable volumes found through getExternalFilesDirs or the mount
 * table. Duplicates are removed and the list goes to FolderDialogAdapter together with the
 * currently saved path. When the adapter reports a pick through onDragComplete, the folder is kept
 * in path and the system tree picker is launched on API 21+. onActivityResult accepts only a
 * whole-volume tree: it persists the URI grant, saves the URI and path plus addPath through
 * PreferencesHelper, and then dismisses the dialog.
 */
package com.valdedex.audio.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.os.EnvironmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdedex.audio.adapters.FolderDialogAdapter;
import com.valdedex.audio.preferences.PreferencesHelper;
import com.valdedex.player.R;
import com.valdedex.player.widgets.DividerItemDecoration;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Allows you to select only one folder using dialog
 */

public class FoldersDialogFragment extends AppCompatDialogFragment implements FolderDialogAdapter.DragCompletedListener{

    /**
     * Set by the caller before the dialog is shown; onDismiss forwards to it only when it is
     * non-null.
     */
    private DialogInterface.OnDismissListener onDismissListener;
    private ProgressBar mProgressBar;
    private RecyclerView recyclerView;
    private FolderDialogAdapter mAdapter;
    /**
     * Assigned at the start of onCreateView; getExternalStorageDirectories and the other helpers
     * dereference it, so they only work once that has run.
     */
    Activity activity;
    SharedPreferences sharedPreferences;
    /**
     * Used only by getStorageDirectories to split the primary external path into segments so its
     * last folder can be read.
     */
    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");
    /**
     * Written in onDragComplete and read in onActivityResult after the picker returns; while it is
     * null, a granted root saves only the tree URI and the dialog stays open.
     */
    private String path;
    /**
     * Suffix appended to the chosen folder when it is saved as the download path.
     */
    private String addPath = "/Download/BiRDCache";
    private static final String SD_CARD_PERM = "WRITE PERMISSIONS";
    private static final String APP_SETTINGS = "STEPS SETTINGS";

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_folders_select, container, false);

        activity = getActivity();

        recyclerView = inflate.findViewById(R.id.recyclerview);
        mProgressBar = inflate.findViewById(R.id.progressBar);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);

        ArrayList<String> arrayList = new ArrayList<>();

        // Both lookups must come after activity is assigned above, because
        // getExternalStorageDirectories calls methods on it.
        String[] folders = getExternalStorageDirectories();
        String[] mount = getStorageDirectories();

        String mMusicFolder = "";

        // Prefers the app-specific external directory and falls back to internal files when
        // external storage is unmounted or getExternalFilesDir returns null; path(Context) repeats
        // the same choice.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalFilesDir = activity.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                mMusicFolder = activity.getFilesDir().getAbsolutePath();
            }else {
                mMusicFolder = externalFilesDir.getAbsolutePath();
            }
        }else {
            mMusicFolder = activity.getFilesDir().getAbsolutePath();
        }

        // Added first so that after deduplication the app folder stays at the top of the list.
        arrayList.add(mMusicFolder);

        for (int i = 0; i < mount.length; i++){
            arrayList.add(mount[i]);
        }
        for (int i = 0; i < folders.length; i++){
            arrayList.add(folders[i]);
        }

        // The adapter receives the saved path to mark the current choice and the deduplicated
        // list, for example ["/a", "/b", "/a"] becomes ["/a", "/b"].
        mAdapter = new FolderDialogAdapter(activity, new File(PreferencesHelper.getPath(activity)), deleteCopy(arrayList));
        recyclerView.setAdapter(mAdapter);

        if(activity != null) {
            setItemDecoration();
        }

        // The list is built synchronously above, so the progress bar can be hidden straight away.
        mAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.GONE);

        updateTheme();
        // Registering here routes the adapter's onDragComplete and onChooseComplete callbacks back
        // into this fragment.
        mAdapter.setDragCompletedListener(this);


        return inflate;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * LinkedHashSet drops repeated strings but keeps first-seen order, unlike a plain HashSet.
     */
    public ArrayList<String> deleteCopy(ArrayList<String> folders){
        return new ArrayList<>(new LinkedHashSet<>(folders));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent rootDir){

        Log.d("ActivityResult", "open");

        // A cancelled picker leaves the saved preferences untouched.
        if (resultCode==Activity.RESULT_OK) {
            Uri treeUri = rootDir.getData();
            // Keeps only the read and write grant bits from the result, which is what
            // takePersistableUriPermission accepts.
            final int takeFlags = rootDir.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            String str = Uri.decode(treeUri.toString());
            // The search starts at index 10 to skip the colon in the "content:" scheme. For a
            // decoded tree such as ".../tree/1234-5678:" the string ends at that colon, so it
            // counts as a volume root. ".../tree/1234-5678:Music" has text after it and is
            // rejected. With no colon, indexOf gives -1 and any non-empty string is rejected.
            int colon = str.indexOf(":", 10);

            Log.d("ActivityResult", str);

            // Anything after the volume colon means a subfolder was picked instead of the card root
            if(str.length() > colon + 1){
                Log.d("ActivityResult", "not root dir");

                // Clears any previously saved tree URI so that a rejected subfolder pick does not
                // leave an old grant in use.
                PreferencesHelper.setSAFPath(activity, null);

                Toast.makeText(activity, R.string.error_wrong_sdcard_name, Toast.LENGTH_LONG).show();
            }else {
                Log.d("ActivityResult", "root dir requestCode = " + requestCode);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Makes the grant survive restarts; the picker is only launched on API 21+, so
                    // this always runs there.
                    activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                }

                PreferencesHelper.setSAFPath(activity, treeUri.toString());
                Toast.makeText(activity, R.string.sdcard_success, Toast.LENGTH_LONG).show();

                if(path != null) {
                    // For example, a chosen "/storage/1234-5678" is saved as
                    // "/storage/1234-5678/Download/BiRDCache".
                    PreferencesHelper.setPath(activity, path + addPath);
                    onChooseComplete();
                }
            }
        }
    }

    /**
     * Static form of the directory choice in onCreateView, usable without a fragment instance.
     */
    public static String path(Context context) {
        String path;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                path = context.getFilesDir().getAbsolutePath();
            } else {
                path = externalFilesDir.getAbsolutePath();
            }
        } else {
            path = context.getFilesDir().getAbsolutePath();
        }
        return path;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dark_theme", true);

        // Refreshes the list only if onCreateView has already built the adapter.
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setItemDecoration(){
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void updateTheme() {
        if (activity != null) {
            // applyTheme is skipped when no activity is attached.
            mAdapter.applyTheme();
        }
    }

    /**
     * Called when a folder is chosen; remembers it and asks for access to the storage root
     *
     * @param file chosen folder
     */
    @Override
    public void onDragComplete(String file) {
        // Must be stored before launching the picker, because the result arrives later in
        // onActivityResult.
        this.path = file;

        // Below API 21 no picker is launched, so nothing is saved and the dialog stays open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            i.putExtra("android.content.extra.SHOW_ADVANCED", true);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // onActivityResult does not check the request code, so any RESULT_OK result delivered
            // to this fragment is treated as a tree pick.
            startActivityForResult(i, 1);
        }
    }

    /**
     * Called when choose is complete with success; closes the dialog
     */
    @Override
    public void onChooseComplete() {
        dismiss();
    }


    public String[] getExternalStorageDirectories() {

        List<String> results = new ArrayList<>();

        // Each getExternalFilesDirs entry is an app folder on one volume, and null entries are
        // unavailable volumes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //Method 1 for KitKat & above
            File[] externalDirs = activity.getExternalFilesDirs(null);

            for (File file : externalDirs) {
                if (file == null)
                    continue;
                // Cuts the app-specific tail, for example
                // "/storage/1234-5678/Android/data/x/files" becomes "/storage/1234-5678".
                String path = file.getPath().split("/Android")[0];

                boolean addPath = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21+ only removable volumes are kept; on 19–20 any mounted volume
                    // passes, including the primary one.
                    addPath = Environment.isExternalStorageRemovable(file);
                } else {
                    addPath = Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file));
                }

                if (addPath) {
                    results.add(path);
                }
            }
        }


        // Runs only when the first method found nothing; errors are printed and leave output
        // empty.
        if (results.isEmpty()) { //Method 2 for all versions
            String output = "";
            try {
                final Process process = new ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold")
                        .redirectErrorStream(true).start();
                process.waitFor();
                final InputStream is = process.getInputStream();
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    output = output + new String(buffer, 0, read);
                }
                is.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            if (!output.trim().isEmpty()) {
                String devicePoints[] = output.split("\n");
                for (String voldPoint: devicePoints) {
                    // Takes the third space-separated field as the mount point, for example
                    // "/dev/block/vold/179:1 /mnt/sdcard1 vfat ..." gives "/mnt/sdcard1".
                    results.add(voldPoint.split(" ")[2]);
                }
            }
        }

        //Below few lines is to remove paths which may not be external memory card, like OTG
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < results.size(); i++) {
                // Keeps only paths ending in a volume-id shape such as "/storage/1a2b-3c4d"; the
                // i-- stops the element that slides into slot i from being skipped.
                if (!results.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    Log.d("StoragePath 2 ", results.get(i)+" might not be extSDcard");
                    results.remove(i--);
                }
            }
        } else {
            for (int i = 0; i < results.size(); i++) {
                // Below API 23, a path survives only if it contains "ext" or "sdcard" in any case.
                if (!results.get(i).toLowerCase().contains("ext") && !results.get(i).toLowerCase().contains("sdcard")) {
                    Log.d("StoragePath 2 ", results.get(i)+" might not be extSDcard");
                    results.remove(i--);
                }
            }
        }

        String[] storageDirectories = new String[results.size()];
        for(int i = 0; i < results.size(); ++i) storageDirectories[i] = results.get(i);
        return storageDirectories;

    }


    /**
     * Gathers storage roots from environment variables into a HashSet, so duplicates collapse and
     * the array order is unspecified.
     */
    public String[] getStorageDirectories() {
        // Final set of paths
        final Set<String> rv = new HashSet<>();
        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        // Primary emulated SD-CARD
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        String path = null;

        // Without an emulated target, the primary path is EXTERNAL_STORAGE or the
        // "/storage/sdcard0" default.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage)) {
                // EXTERNAL_STORAGE undefined; falling back to default.
                rv.add("/storage/sdcard0");
            } else {
                rv.add(rawExternalStorage);
            }
        } else {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            final String rawUserId;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The user id is the numeric last segment of the primary path:
                // "/storage/emulated/0" gives "0", so the entry becomes target + "/0".
                path = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
                final String[] folders = DIR_SEPORATOR
                        .split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                // A non-numeric last segment yields an empty id, and the bare target is added
                // instead.
                rawUserId = isDigit ? lastFolder : "";
            } else {
                rawUserId = "";
            }
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                rv.add(rawEmulatedStorageTarget);
            } else {
                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs splited into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr
                    .split(File.pathSeparator);
            // SECONDARY_STORAGE is split on File.pathSeparator, so "/storage/sdcard1:/storage/usb"
            // adds two entries.
            Collections.addAll(rv, rawSecondaryStorages);
        }
        return rv.toArray(new String[rv.size()]);
    }
}
