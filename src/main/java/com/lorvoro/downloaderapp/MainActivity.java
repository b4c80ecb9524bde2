/*
 * Fetches the image or video of an Instagram post, or a profile's HD picture, shows it in a
 * draggable card over a blurred screen, and lets the user save, share or discard it. A click goes
 * through onClick to downloadImage or downloadProfilePic. Each starts a DownloadFromInstagram
 * task, which reads the page, cuts the media URL out of its markup and streams the file into the
 * cache with progress. The task then hands the file to showDialog on the UI thread. showDialog
 * stores the file in downloadedFile and clears isSaved, and the card's save, share and cancel
 * handlers all act on those two fields. Cancel deletes the cached file unless saveFileToGallary
 * has copied it first.
 */
package com.lorvoro.downloaderapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.wasabeef.blurry.Blurry;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener{
    
    
    EditText instagramURLEditText, instagramProfileNameEditText, optionalImageNameEditText;
    Button downloadImageButton, downloadProfilePicButton;
    TextView text, titleText, saveTextView, cancelTextView, openInstagramTextView, shareTextView;
    ProgressDialog progressDialog;
    Animation shakeAnim, dialogViewAnim, dialogViewGoingOffAnim;
    LinearLayout saveToGallaryButton, cancelDialogButton, openInstagramLayout, shareImageButton;
    CardView viewDataLayout;
    /**
     * Set only by showDialog to the cached download. The save, share and cancel handlers all read
     * it, so they depend on a download having reached showDialog.
     */
    File downloadedFile;
    ImageView instaImageDialog;
    FrameLayout mainFrame, controllerAnchor;
    /**
     * Vertical offset between the card's top and the finger, recorded on ACTION_DOWN and reused on
     * every move so the card keeps its grip point.
     */
    float dY = 0;
    VideoView videoView;
    MediaController media_controller;
    RelativeLayout videoLayout;
    /**
     * Becomes true once the current download is copied to the gallery folder, which stops the
     * cancel button from deleting the cached file. showDialog clears it for each new download.
     */
    boolean isSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Setting ProductSans as Typeface
        Typeface productTypeface = Typeface.createFromAsset(getAssets(), "fonts/ProductSansRegular.ttf");

        //Asking Storage Permissions
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        /*--- Views for the dialog appeared after downloading is completed ---*/

        //Main Frame (Parent Frame)
        mainFrame = findViewById(R.id.mainFrame);
        controllerAnchor = findViewById(R.id.controllerAnchor);

        //Card View (Dialog View)
        viewDataLayout = findViewById(R.id.viewDataLayout);

        //Text Views
        saveTextView = viewDataLayout.findViewById(R.id.saveTextView);
        cancelTextView = viewDataLayout.findViewById(R.id.cancelTextView);
        shareTextView = viewDataLayout.findViewById(R.id.shareTextView);

        //Image view where the preview of downloaded image is visible
        instaImageDialog = findViewById(R.id.instaImage);

        //Setting ProductSans Typeface to each Dialog's TextView
        saveTextView.setTypeface(productTypeface);
        cancelTextView.setTypeface(productTypeface);
        shareTextView.setTypeface(productTypeface);

        //LinearLayouts in the CardView used as buttons
        saveToGallaryButton = viewDataLayout.findViewById(R.id.saveToGallaryButton);
        shareImageButton = viewDataLayout.findViewById(R.id.shareImageButton);
        cancelDialogButton = viewDataLayout.findViewById(R.id.cancelDialogButton);

        //EditText in the CardView
        optionalImageNameEditText = viewDataLayout.findViewById(R.id.optionalImageNameEditText);

        //Setting Typeface to the EditText
        optionalImageNameEditText.setTypeface(productTypeface);

        //Setting Click Listeners to the Dialog View
        saveToGallaryButton.setOnClickListener(this);
        shareImageButton.setOnClickListener(this);
        cancelDialogButton.setOnClickListener(this);
        // Makes the preview card draggable. onTouch reads the card's position and the finger's raw
        // screen position.
        viewDataLayout.setOnTouchListener(this);

        //Video Player Layouts
        videoLayout = findViewById(R.id.videoLayout);
        videoView = findViewById(R.id.videoView);
        // One controller serves every video shown in the card. It is attached to videoView below,
        // so play and pause act on whichever file showDialog loaded.
        media_controller = new MediaController(this);
        // A transparent background, so the controls draw over the video with no backdrop.
        media_controller.setBackgroundColor(Color.TRANSPARENT);
        // Anchoring to controllerAnchor places the playback controls over that frame instead of at
        // the controller's default spot.
        media_controller.setAnchorView(controllerAnchor);
        videoView.setMediaController(media_controller);

        //Loading Animations
        shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_edittext_anim);
        dialogViewAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_view_anim);
        dialogViewGoingOffAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_view_going_off);


        //If Lollipop or above!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            //Transparent Status Bar
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        text = findViewById(R.id.text);

        //URL EditText
        instagramURLEditText = findViewById(R.id.instagramURLEditText);
        // A long press empties the field in one step. The length check skips the reset when it is
        // already empty.
        instagramURLEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(instagramURLEditText.getText().length() > 0)
                {
                    instagramURLEditText.setText("");
                }
                // Returning false leaves the long press unconsumed, so the platform's own
                // long-press handling, such as text selection, still runs.
                return false;
            }
        });


        instagramProfileNameEditText = findViewById(R.id.instagramProfileNameEditText);
        // Same long-press clearing as the URL field, applied to the profile name field.
        instagramProfileNameEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(instagramProfileNameEditText.getText().length() > 0)
                {
                    instagramProfileNameEditText.setText("");
                }
                return false;
            }
        });

        //Setting Typeface for URL EditText
        instagramURLEditText.setTypeface(productTypeface);
        instagramProfileNameEditText.setTypeface(productTypeface);

        //Title TextView
        titleText = findViewById(R.id.titleText);

        //TextView used in OpenInstagram Button
        openInstagramTextView = findViewById(R.id.openInstagramTextView);

        //OpenInstagram Button
        openInstagramLayout = findViewById(R.id.openInstagramLayout);

        //Billabong Typeface
        Typeface billabongTypeface = Typeface.createFromAsset(getAssets(), "fonts/Billabong.ttf");

        //Setting Billabong Typeface for Title TextView
        titleText.setTypeface(billabongTypeface);

        //Product Sans Typeface for OpenInstagram Button
        openInstagramTextView.setTypeface(productTypeface);

        //Putting underline for OpenInstagram Button
        openInstagramTextView.setPaintFlags(openInstagramTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //Download Button
        downloadImageButton = findViewById(R.id.downloadImageButton);

        //Setting ProductSans Typeface to Button
        downloadImageButton.setTypeface(productTypeface);

        //Download Profile Picture Button
        downloadProfilePicButton = findViewById(R.id.downloadProfilePicButton);

        //Setting ProductSans Typeface to Profile Picture button
        downloadProfilePicButton.setTypeface(productTypeface);

        //Setting Click Listeners
        downloadImageButton.setOnClickListener(this);
        downloadProfilePicButton.setOnClickListener(this);
        openInstagramLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Every button and card control registered in onCreate routes here. The view id picks the
        // action.
        switch (view.getId())
        {
            //If Download Profile Picture button clicked
            case R.id.downloadProfilePicButton:
                Log.d("Download ProfilePic", "Clicked");
                // An empty field only plays the shake animation and starts no download. Otherwise
                // the name is trimmed before it is put into the profile URL.
                if(instagramProfileNameEditText.getText().length() == 0)
                    instagramProfileNameEditText.startAnimation(shakeAnim);
                else
                    downloadProfilePic(instagramProfileNameEditText.getText().toString().trim());
                break;

            //If Download button clicked
            case R.id.downloadImageButton:
                // The URL is passed untrimmed. downloadImage then decides, from the text it
                // contains, whether it is accepted.
                if(instagramURLEditText.getText().length() == 0)
                    instagramURLEditText.startAnimation(shakeAnim);
                else
                    downloadImage(instagramURLEditText.getText().toString());
                break;

            //If OpenInstagram button clicked
            case R.id.openInstagramLayout:
                //Intent to open Instagram
                String url = "http://www.instagram.com";
                Uri uriApp = Uri.parse("https://instagram.com");
                // When the app is installed, setting its package makes that app handle the VIEW
                // intent. Otherwise a plain VIEW intent on the web address lets any handler, such
                // as a browser, open it.
                if(appInstalledOrNot("com.instagram.android")) {
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, uriApp);
                    appIntent.setPackage("com.instagram.android");
                    startActivity(appIntent);
                }
                else
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                break;

            case R.id.saveToGallaryButton:
                //Code to save file to gallary
                saveFileToGallary();
                break;

            case R.id.shareImageButton:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Share with...");
                // The cached file is exposed through a content URI, and the read-grant flag lets
                // the receiving app open it. getUriForFile needs a FileProvider declared with this
                // authority whose paths cover the cache directory.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", downloadedFile));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/*");
                startActivity(Intent.createChooser(shareIntent, "Share Image"));
                break;

            case R.id.cancelDialogButton:
                // The cached download is removed only when it was never saved. After a save it
                // stays in the cache until it is overwritten.
                if(downloadedFile.exists() && !isSaved)
                    downloadedFile.delete();
                videoView.stopPlayback();
                media_controller.hide();
                viewDataLayout.startAnimation(dialogViewGoingOffAnim);
                viewDataLayout.setLayoutAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewDataLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                viewDataLayout.setVisibility(View.GONE);
                // Removes the blur overlay that showDialog drew onto mainFrame, restoring the main
                // screen.
                Blurry.delete(mainFrame);
                break;
        }

    }

    /**
     * Detection relies on getPackageInfo throwing NameNotFoundException for a package that is not
     * installed. Any successful lookup counts as installed.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Called from onPostExecute with the task's result. A null file means the download or page
     * parsing failed, so only a toast appears and the card stays hidden.
     */
    private void showDialog(final File file)
    {
        isSaved = false;
        if(file == null)
        {
            Toast.makeText(this, "Oh no... something went wrong!", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Blurs the main screen behind the card. The view is downscaled by 3 before a
            // radius-10 blur, tinted with black at alpha 100 of 255, computed off the main thread
            // and faded in over 500 ms.
            Blurry.with(this).radius(10).sampling(3).color(Color.argb(100, 0, 0, 0)).async().animate(500).onto(mainFrame);
            // A drag in onTouch moves the card by changing its translation. Resetting it to 0
            // brings each new card back to its laid-out position.
            viewDataLayout.setTranslationY(0);
            viewDataLayout.setVisibility(View.VISIBLE);
            viewDataLayout.startAnimation(dialogViewAnim);
            downloadedFile = file;
            // The extension is taken from the last dot: for example, a cache path ending in
            // temp.mp4 gives ".mp4". The task only creates temp.jpg or temp.mp4, so one of the two
            // branches below applies.
            String fileType = file.getPath().substring(file.getPath().lastIndexOf("."));
            Bitmap image = BitmapFactory.decodeFile(file.getPath());
            if(fileType.equals(".jpg"))
            {
                videoLayout.setVisibility(View.GONE);
                instaImageDialog.setVisibility(View.VISIBLE);
                instaImageDialog.setImageBitmap(image);
            }
            else if(fileType.equals(".mp4"))
            {
                videoLayout.setVisibility(View.VISIBLE);
                instaImageDialog.setVisibility(View.GONE);
                videoView.setVideoURI(Uri.fromFile(file));
                // Playback starts at once. The cancel button later stops it with stopPlayback.
                videoView.start();
            }
        }
    }

    /**
     * Copies the cached download into a folder under the public Pictures directory, then asks the
     * media scanner to index the copy.
     */
    private void saveFileToGallary()
    {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Instsave");
        if(!folder.exists())
            folder.mkdirs();
        File toFile=null;
        // The copy keeps the source file's extension, so a video is saved as .mp4 and an image as
        // .jpg.
        String fileType = downloadedFile.getPath().substring(downloadedFile.getPath().lastIndexOf("."));
        Log.d("Save File", "File Type: "+fileType);
        String fileName;
        // With no name typed, the file is named after the current time. Day, hour, minute and
        // second are zero-padded to two digits, and the hour runs 1 to 24.
        if(optionalImageNameEditText.getText().toString().equals(""))
        {
            if(fileType.equals(".jpg"))
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyLLdd_kkmmss");
                Calendar calendar = Calendar.getInstance();
                fileName = sdf.format(calendar.getTime()) + ".jpg";
            }
            else
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyLLdd_kkmmss");
                Calendar calendar = Calendar.getInstance();
                fileName = sdf.format(calendar.getTime()) + ".mp4";
            }
        }
        else
        {
            // A typed name is used exactly as entered, with the extension appended. A file of the
            // same name in the folder is overwritten, since FileOutputStream truncates it.
            if(fileType.equals(".jpg"))
                fileName = optionalImageNameEditText.getText().toString() + ".jpg";
            else
                fileName = optionalImageNameEditText.getText().toString() + ".mp4";
        }
        toFile = new File(folder, fileName);
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(downloadedFile), 8192);

            if (!folder.exists())
                folder.mkdirs();

            OutputStream os = new FileOutputStream(toFile);
            byte[] buffer = new byte[8192];
            int len;

            // Copies in 8 KB chunks. The loop ends when read returns -1 at end of stream.
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            os.close();
            is.close();
            is.close();
            // Set only after the copy completes. A failure part-way leaves isSaved false, so
            // cancel still deletes the cached file.
            isSaved = true;
            Toast.makeText(this, "Saved to gallary", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Oh no... something went wrong!", Toast.LENGTH_SHORT).show();
            // Returning here skips the media-scan broadcast, so a failed copy is never announced
            // to the gallery.
            return;
        }
        // The broadcast asks the media scanner to index the new file so gallery apps can list it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(toFile));
        sendBroadcast(mediaScanIntent);
        Log.d("Save File", "From File " + downloadedFile.getPath());
        Log.d("Save File", "To File " + toFile.getPath());
    }

    private void downloadImage(final String imageURL)
    {
        // Only text containing the site's https prefix is accepted. Anything else shakes the field
        // and shows a snackbar.
        if(imageURL.contains("https://www.instagram.com/"))
        {
            DownloadFromInstagram downloadFromInstagram = new DownloadFromInstagram();
            // An empty second parameter makes doInBackground take the meta-tag path for post media
            // instead of the profile-picture path.
            downloadFromInstagram.execute(imageURL,"");
        }
        else
        {
            instagramURLEditText.startAnimation(shakeAnim);
            Snackbar.make(mainFrame, "Not a valid URL", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void downloadProfilePic(String profileName)
    {
        String rootURL = "https://www.instagram.com/";
        // The profile page URL is the site root plus the name and a trailing slash. For example,
        // the name "abc" gives the root followed by "abc/".
        String url = rootURL + profileName;
        url = url + "/";
        Log.d("Download ProfilePic", url);
        DownloadFromInstagram downloadFromInstagram = new DownloadFromInstagram();
        // The "profilePicture" parameter sends doInBackground to the shared-data script instead of
        // the post's og:image tag.
        downloadFromInstagram.execute(url,"profilePicture");
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Log.d("Motion", String.valueOf(motionEvent.getAction()));
        switch(motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Enlarging the card by 5% while pressed shows that it has been picked up.
                view.setScaleY(1.05f);
                view.setScaleX(1.05f);
                // Example: with the card's top at y=400 and the finger at raw y=900, dY is -500. A
                // later move to 950 places the card at 450, keeping the same offset.
                dY = view.getY() - motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // There is no break here, so the release falls through to the move case. The
                // card's scale is restored, and it settles at the final finger position.
                view.setScaleX(1);
                view.setScaleY(1);
            case MotionEvent.ACTION_MOVE:
                // Duration 0 makes the animator jump straight to the target y, so the card follows
                // the finger without lag.
                view.animate().y(motionEvent.getRawY() + dY).setDuration(0).start();
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are left unconsumed and change nothing.
                return false;
        }
        return true;
    }

    //Downloading Instagram's image in background
    private class DownloadFromInstagram extends AsyncTask<String, Integer, File>
    {

        /**
         * Runs on the UI thread before doInBackground. Each task creates its own non-cancelable
         * horizontal dialog with a 0–100 range, and the later callbacks update and dismiss it
         * through the shared field.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Declaring ProgressDialog to show downloading data
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * params[0] is the page URL and params[1] the query type ("" or "profilePicture"). A page
         * with an og:video tag is handled as a video even if it also carries og:image, because
         * that check comes first.
         */
        @Override
        protected File doInBackground(String... params)
        {
            File toFile = null;
            try {
                //Requesting for URL Connection
                URL url = new URL(params[0]);
                String queryType = params[1];
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                //Getting Input Stream from the connection sent from Instagram
                InputStream inputStream = conn.getInputStream();

                // The whole page is read into memory. A newline is re-added after each line
                // because readLine strips it.
                BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                //Getting complete string from input stream and putiing it in string builder
                String line;
                while((line = inputStreamReader.readLine())!=null)
                {
                    stringBuilder.append(line + "\n");
                }
                inputStreamReader.close();

                //Converting to string
                String input=stringBuilder.toString();
                // data holds the extracted media URL only for the final log line. The
                // profile-picture branch keeps its URL in a separate variable, so data stays null
                // there.
                String data = null;
                String fileType = null;
                //If video post
                if(input.contains("<meta property=\"og:video\" content=\""))
                {
                    //Getting file path from String
                    String trimmedString = input.substring(input.indexOf("<meta property=\"og:video\" content=\""));
                    // The value starts 35 characters in, the length of `<meta property="og:video"
                    // content="`. The first ">" after that point closes the tag, and the -3 drops
                    // the `" /` before it. The page writes each & in the URL as &amp;.
                    data = trimmedString.substring(35, trimmedString.indexOf(">")-3).replace("&amp;", "&");
                    fileType = ".mp4";
                    int fileSize;
                    InputStream is;
                    OutputStream os;

                    URL mURL = new URL(data);

                    //Getting file size
                    fileSize = mURL.openConnection().getContentLength();
                    is = new BufferedInputStream(mURL.openStream(), 8192);

                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Instsave");
                    if(!folder.exists())
                        folder.mkdirs();
                    // Every video download reuses the same cache name, so each one replaces the
                    // previous temporary file. deleteOnExit marks it for removal when the VM
                    // exits.
                    toFile = new File(getCacheDir(),"temp.mp4");
                    toFile.deleteOnExit();

                    os = new FileOutputStream(toFile);
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    int total = 0;

                    while ((len1 = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len1);
                        // total * 100L is computed as a long, so it cannot overflow past 2^31 on
                        // large videos. Example: after 500,000 of 2,000,000 bytes, the progress is
                        // 50,000,000 / 2,000,000 = 25.
                        total += len1;
                        //To publish progress and setting it on Progress dialog
                        publishProgress((int) (total * 100L / fileSize));
                    }
                    os.close();
                    is.close();
                }
                //If image
                else if(input.contains("<meta property=\"og:image\" content=\""))
                {
                    // The profile-picture lookup runs only when this type was requested and the
                    // page also has an og:image tag. Otherwise the post image is taken from that
                    // tag.
                    if(queryType.equals("profilePicture"))
                    {
                        //Getting the shared data script holding the profile picture URL
                        String trimmedString = input.substring(input.indexOf("<script type=\"text/javascript\">window._sharedData = {\""));
                        // The search starts at the shared-data script, so the key is looked up
                        // inside that JSON. If either piece of text is absent, indexOf returns -1
                        // and substring throws StringIndexOutOfBoundsException, which the catch
                        // turns into a null result.
                        String providerProfileStringHD = trimmedString.substring(trimmedString.indexOf("profile_pic_url_hd\":\""));
                        // The text `profile_pic_url_hd":"` is 21 characters long, so skipping 21
                        // leaves the URL at the start. The next quote then ends it.
                        String profilePictureURLHD = providerProfileStringHD.substring(21);
                        int position = profilePictureURLHD.indexOf("\"");
                        profilePictureURLHD = profilePictureURLHD.substring(0, position);
                        fileType = ".jpg";
                        int fileSize;
                        InputStream is;
                        OutputStream os;

                        URL mURL = new URL(profilePictureURLHD);

                        //Getting file size
                        fileSize = mURL.openConnection().getContentLength();
                        is = new BufferedInputStream(mURL.openStream(), 1024);

                        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Instsave");
                        if(!folder.exists())
                            folder.mkdirs();
                        // Images share the cache name temp.jpg, so both image branches overwrite
                        // the same file. showDialog relies on that extension to choose the image
                        // view.
                        toFile = new File(getCacheDir(),"temp" + fileType);
                        toFile.deleteOnExit();

                        os = new FileOutputStream(toFile);

                        byte[] buffer = new byte[1024 * 8];
                        int len1 = 0;
                        int total = 0;

                        while ((len1 = is.read(buffer)) > 0) {
                            // Logs each chunk's byte count. Reads can return fewer than the 8 KB
                            // buffer holds.
                            Log.d("Test", String.valueOf(len1));
                            os.write(buffer, 0, len1);
                            total += len1;
                            publishProgress((int) (total * 100L / fileSize));
                        }

                        os.close();
                        is.close();
                        is.close();
                    }
                    else
                    {
                        //Getting file path from String
                        String trimmedString = input.substring(input.indexOf("<meta property=\"og:image\" content=\""));
                        // "og:image" has the same length as "og:video", so the 35-character skip
                        // and the -3 trim explained for the video tag apply here unchanged.
                        data = trimmedString.substring(35, trimmedString.indexOf(">")-3).replace("&amp;", "&");
                        fileType = ".jpg";
                        int fileSize;
                        InputStream is;
                        OutputStream os;

                        URL mURL = new URL(data);

                        //Getting file size
                        fileSize = mURL.openConnection().getContentLength();
                        is = new BufferedInputStream(mURL.openStream(), 1024);

                        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Instsave");
                        if(!folder.exists())
                            folder.mkdirs();
                        toFile = new File(getCacheDir(),"temp" + fileType);
                        toFile.deleteOnExit();

                        os = new FileOutputStream(toFile);
                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        int total = 0;

                        while ((len1 = is.read(buffer)) > 0) {
                            os.write(buffer, 0, len1);
                            total += len1;
                            // Same percentage formula as the video branch, reported through
                            // onProgressUpdate on the UI thread.
                            publishProgress((int) (total * 100L / fileSize));
                        }
                        os.close();
                        is.close();
                        is.close();
                    }
                }

                //To enable phone's gallary to scan new image
                if (toFile != null) {
                    // The scan request is only sent when one of the branches produced a file.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(toFile));
                    sendBroadcast(mediaScanIntent);
                }

                // Logs the extracted URL. It prints null for the profile-picture branch and for
                // pages without either tag.
                Log.d("Instagram Download", "Data: " + data);

            }
            catch (IOException | StringIndexOutOfBoundsException ie)
            {
                // Both network failures and missing markup end the task with a null result.
                // onPostExecute still runs and passes it to showDialog.
                ie.printStackTrace();
                return null;
            }

            // Stays null when the page has neither meta tag. On an IOException, or a page that
            // lacks the text it is cut from, the method also returns null, and showDialog then
            // shows an error toast.
            return toFile;
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            // Receives the single value from each publishProgress call and moves the horizontal
            // bar to that percentage.
            progressDialog.setProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            // Forces the bar to full before dismissing, whether or not the download succeeded or
            // the content length was known.
            progressDialog.setProgress(100);
            progressDialog.dismiss();
            // Passes the result on, including null. showDialog decides between the preview card
            // and the error toast.
            showDialog(file);
        }
    }
}
