/*
 * Records new profile pictures in the local database and, when a user photographs themselves,
 * copies the image over that user's own photo file. A LocalDatabase built from the activity backs
 * every read and write. The Picasso cache is then cleared for the overwritten file so later loads
 * show the new image.
 */
package profes.profilepics;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

import profes.database.LocalDatabase;
import profes.model.LoggedUser;
import profes.model.ProfilePic;

public class ProfilePicsAgent {
    private static final String TAG = "ProfilePicsAgent";
    private static final String USER_USERNAME = "uemail";
    private static final String USER_PASSWORD = "upwd";


    public LocalDatabase db;
    public Context context;

    public ProfilePicsAgent(Activity context) {
        this.db = new LocalDatabase(context);
        this.context = context;
    }

    public LoggedUser getMe() {
        return db.getMe();
    }

    public void insertPP(String newPhoto, int taker, String kidId){
        // The date is stored in the default Date.toString form (day name, month, day, time, zone,
        // year), not as an ISO date.
        Date date = new Date();
        String fixedDate = date.toString();
        ProfilePic pp = new ProfilePic(kidId,taker);
        pp.date =  fixedDate;
        pp.photo = newPhoto;
        pp.status = 0;
        // The row is stored before any file work, so it stays even if the copy below fails; each
        // new picture starts with status 0.
        db.insert(pp);
        // Only a self-taken picture, where the numeric taker id printed as text equals kidId,
        // replaces the logged user's own photo file.
        if(String.valueOf(taker).equals(kidId)){
            LoggedUser me = this.getMe();
            File photoFile;
            try {
                // A remote photo URL has no local file to overwrite, so the copy goes to a
                // per-user .png in a hidden folder on external storage; otherwise the existing
                // local photo path is overwritten in place.
                if(me.photo.startsWith("http"))
                    photoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.pp_pekiz_profes/" + me.id +".png");
                else
                    photoFile = new File(me.photo);

                try (FileInputStream inStream = new FileInputStream(new File(newPhoto));
                     FileOutputStream outStream = new FileOutputStream(photoFile)) {
                    FileChannel inChannel = inStream.getChannel();
                    FileChannel outChannel = outStream.getChannel();
                    // Copies the whole source file starting at position 0. Try-with-resources
                    // closes both streams, and any error goes to the catch below, which only
                    // prints it.
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                }

                // Drops any cached bitmap for this file so Picasso rereads the overwritten bytes.
                Picasso.with(context).invalidate(photoFile);
                Picasso.with(context)
                        .load(photoFile)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE);
            } catch (Exception e){
                e.printStackTrace();
            }
        }


    }

    public ProfilePic getPP(int taker, String kidId){
        ProfilePic pic = db.getProfiePicture(taker, kidId);
        return pic;
    }

}
