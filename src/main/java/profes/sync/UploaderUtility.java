/*
 * Uploads queued offline data to the backend over HTTP with OkHttp, one public method per kind of
 * record: photos, videos, profile pictures, report results, notes and attendance. Each method
 * builds a request body from the record or from the list in a Synchronization, logs a JSON copy of
 * the request and the timed response through Logger, and runs the call synchronously on the
 * calling thread. On success it updates or deletes the local database rows and usually removes the
 * local media file. A 401 or 403 reply becomes a DisconnectException, so the caller can stop
 * syncing and treat the session as lost. Upload byte counts and per-item counts go to
 * progressValue, which forwards them to the sync progress UI.
 */
package profes.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.model.Attendance;
import profes.model.Kid;
import profes.model.LoggedUser;
import profes.model.Memory;
import profes.model.NotesData;
import profes.model.ProfilePic;
import profes.model.ReportData;
import profes.tools.NetConstants;

/**
 * Holds the logged-in user's daycare, location, id and token, which go into request fields and
 * Bearer headers, plus the database and logger shared by all upload methods.
 */
public class UploaderUtility implements Serializable {

	private static final String TAG = "UploaderUtility";

	private Context context;
	private LocalDatabase db;
	private LoggedUser me;
	/**
	 * Base address used only by uploadProfilePicture; the other methods build their own full URLs
	 * inline.
	 */
	private String serverURL;
	private Logger logger;

	public UploaderUtility(Context context, LoggedUser me, LocalDatabase db, Logger logger) {
		this.context = context;
		this.db = db;
		this.me = me;
		this.logger = logger;

		serverURL = "https://core.daycare.example/";

	}



	/**
	 * Records progress on the Synchronization and sends it to a progress listener. A progress of
	 * -1 switches the bar to indeterminate; any other value is a fraction, for example 0.45 for 45
	 * percent. With no listener, the view is reloaded and a listener is fetched for the sync's
	 * position and returned. Callers here discard the return value, so each call made with a null
	 * listener repeats this lookup.
	 */
	private SyncManager.SyncProgressListener progressValue(final Synchronization sync, final SyncManager.SyncListener listener, final SyncManager.SyncProgressListener actualProgressListener, double progress, final String description){

		sync.actualProgress = progress;

		if(actualProgressListener != null) {
			if(progress == -1) actualProgressListener.setIndeterminate(true);
			else {
				actualProgressListener.setIndeterminate(false);
				actualProgressListener.setProgress(progress, description);
			}

			return actualProgressListener;
		} else{
			listener.onReloadView();
			return listener.onLoadingProgress(sync.pos);
		}

	}

	/**
	 * Sends one photo Memory as a multipart form with the user's daycare and location, marks it
	 * uploaded locally, and deletes the file. Returns false on a non-2xx reply, so the record
	 * stays queued for a later retry.
	 */
	public boolean uploadPhoto(final Synchronization sync, final SyncManager.SyncProgressListener actualProgressListener, final SyncManager.SyncListener listener, final Memory memory)
			throws IOException, JSONException, DisconnectException {
		Log.i(TAG, "uploadPhoto() -> " + memory.toString());

		OkHttpClient client = new OkHttpClient();



		File privateFile = new File(memory.path);

		// The extension comes from the file URI and is lowercased before lookup, so "IMG_1.JPG"
		// yields "jpg" and then "image/jpeg".
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(privateFile).toString());
		String mimeType =MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());


		// A queued memory whose file is gone cannot be uploaded at all, so the else branch reports
		// it and removes the database row.
		if(privateFile.exists()){

			RequestBody requestBody = new MultipartBuilder()
					.type(MultipartBuilder.FORM)
					.addFormDataPart("taker", memory.taker + "")
					.addFormDataPart("daycare", me.daycare + "")
					.addFormDataPart("location", me.location + "")
					.addFormDataPart("kidsArray", memory.kids)
					.addFormDataPart("date", memory.date)
					.addFormDataPart("type", "P")
					.addFormDataPart("active", "1")
					.addFormDataPart("folder", "memoryMaker")
					.addFormDataPart("orientation", memory.orientation)
					.addFormDataPart("caption", URLDecoder.decode(memory.caption, "UTF-8"))
					.addFormDataPart("file", privateFile.getName(), RequestBody.create(MediaType.parse(mimeType), privateFile))
					.build();
			// Mirrors the form fields for logging only. The file part is replaced by its absolute
			// path, so no file bytes are logged.
			JSONObject requestPrint = new JSONObject();
			requestPrint.put("taker", memory.taker);
			requestPrint.put("daycare", me.daycare);
			requestPrint.put("location", me.location);
			requestPrint.put("kidsArray", memory.kids);
			requestPrint.put("date", memory.date);
			requestPrint.put("type", "P");
			requestPrint.put("active", "1");
			requestPrint.put("folder", "memoryMaker");
			requestPrint.put("orientation", memory.orientation);
			requestPrint.put("caption", memory.caption);
			requestPrint.put("file", privateFile.getAbsolutePath());

			// Wraps the body so upload progress is reported while bytes are written. The
			// listener's 0-100 integer becomes a fraction, for example 45 becomes 0.45.
			Progress_Data progress_data=new Progress_Data(requestBody, new Progress_Data.Listener() {
				@Override public void onProgress(final int progress) {

					progressValue(sync, listener, actualProgressListener, progress / 100.0, "Subiendo...");
				}
			});

			String url = "https://media.daycare.example:8990/memories/save/";
			Log.i(TAG, "Upload photo url: " + url);
			logger.logRequest(url, requestPrint.toString());

			long requestTime = System.currentTimeMillis();
			Request request = new Request.Builder()
					.url(url)
					.post(progress_data)
					.header("Authorization","Bearer " + me.token)
					.build();

			client.setConnectTimeout(2, TimeUnit.MINUTES);
			client.setReadTimeout(2, TimeUnit.MINUTES);
			Response response = client.newCall(request).execute();
			String responseString = response.body().string();
			logger.logResponse(url, response.code(), responseString.length(), System.currentTimeMillis()-requestTime);

			Log.i(TAG, "Upload photo response code: " + response.code());
			Log.i(TAG, "Upload photo response: " + responseString);

			// Auth failures are checked before the success branch, so the memory is neither marked
			// uploaded nor deleted when the session is rejected.
			if (response.code() == 403 || response.code() == 401) {
				throw new DisconnectException();
			}

			if (response.isSuccessful()) {
				// Status 2 is saved before the file is removed, so a failed delete does not cause
				// a second upload of the same memory.
				memory.status = 2;

				db.update(memory);
				try {
					privateFile.delete();
				} catch (Exception e) {
					logger.log(e, "UploaderUtility.uploadPhoto()");
					e.printStackTrace();
				}
				return true;
			} else {
				return false;
			}

		}else{
			// Reports the missing file as an analytics event through the application singleton,
			// with the group and user name, before dropping the record.
			Aplication_4kidz.getInstance().trackEvent("Problema de fotos eliminadas por sincronizar " + me.groupName
					, "sincronizar fotos issue de " + me.name, "Fotos por sincronizar que no existen: " + privateFile.getAbsolutePath());
			db.delete(memory);
			return false;
		}

	}


	/**
	 * Same flow as uploadPhoto for video memories, with type "V" and the file in a "video" part.
	 * This request goes to a separate upload service and carries no Authorization header.
	 */
	public boolean uploadVideo(final Synchronization sync, final SyncManager.SyncProgressListener actualProgressListener, final SyncManager.SyncListener listener, final Memory memory)
			throws IOException, JSONException, DisconnectException {
		Log.i(TAG, "uploadPhoto() -> " + memory.toString());

		OkHttpClient client = new OkHttpClient();

		File privateFile = new File(memory.path);

		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(privateFile).toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

		if(privateFile.exists()){
			RequestBody requestBody = new MultipartBuilder()
					.type(MultipartBuilder.FORM)
					.addFormDataPart("taker", memory.taker + "")
					.addFormDataPart("daycare", me.daycare + "")
					.addFormDataPart("location", me.location + "")
					.addFormDataPart("kidsArray", memory.kids)
					.addFormDataPart("date", memory.date)
					.addFormDataPart("type", "V")
					.addFormDataPart("active", "1")
					.addFormDataPart("folder", "memoryMaker")
					.addFormDataPart("orientation", memory.orientation)
					.addFormDataPart("caption", URLDecoder.decode(memory.caption, "UTF-8"))
					.addFormDataPart("video", privateFile.getName(), RequestBody.create(MediaType.parse(mimeType), privateFile))
					.build();
			JSONObject requestPrint = new JSONObject();
			requestPrint.put("taker", memory.taker);
			requestPrint.put("daycare", me.daycare);
			requestPrint.put("location", me.location);
			requestPrint.put("kidsArray", memory.kids);
			requestPrint.put("date", memory.date);
			requestPrint.put("type", "V");
			requestPrint.put("active", "1");
			requestPrint.put("folder", "memoryMaker");
			requestPrint.put("orientation", memory.orientation);
			requestPrint.put("caption", memory.caption);
			requestPrint.put("video", privateFile.getAbsolutePath());

			Progress_Data progress_data=new Progress_Data(requestBody, new Progress_Data.Listener() {
				@Override public void onProgress(final int progress) {
					progressValue(sync, listener, actualProgressListener, progress / 100.0, "Subiendo...");
				}
			});

			String url = "https://helper.daycare.example/s3-video-upload";
			Log.i(TAG, "Upload video url: " + url);
			logger.logRequest(url, requestPrint.toString());

			long requestTime = System.currentTimeMillis();
			// The Content-Type header is set explicitly here; the multipart body supplies its own
			// boundary type when it is posted.
			Request request = new Request.Builder()
					.url(url)
					.header("Content-Type", "multipart/form-data")
					.post(progress_data)
					.build();

			client.setConnectTimeout(2, TimeUnit.MINUTES);
			client.setReadTimeout(2, TimeUnit.MINUTES);
			Response response = client.newCall(request).execute();
			String responseString = response.body().string();
			logger.logResponse(url, response.code(), responseString.length(), System.currentTimeMillis()-requestTime);

			Log.i(TAG, "Upload video response code: " + response.code());
			Log.i(TAG, "Upload video response: " + responseString);

			// Checked before isSuccessful, so rejected credentials abort the sync instead of being
			// counted as an ordinary failed upload.
			if (response.code() == 403 || response.code() == 401) {
				throw new DisconnectException();
			}

			if (response.isSuccessful()) {
				memory.status = 2;

				db.update(memory);
				try {
					privateFile.delete();
				} catch (Exception e) {
					logger.log(e, "UploaderUtility.uploadVideo()");
					e.printStackTrace();
				}
				return true;
			} else {
				return false;
			}

		}else{
			Aplication_4kidz.getInstance().trackEvent("Problema de videos eliminados por sincronizar " + me.groupName
					, "sincronizar videos issue de " + me.name, "Videos por sincronizar que no existen: " + privateFile.getAbsolutePath());
			db.delete(memory);
			return false;
		}
	}

	/**
	 * Uploads the ProfilePic carried in sync.data, then copies the same file over the locally
	 * cached photo of the kid or the user so the app shows the new image. It returns true only on
	 * a 2xx reply. A missing file or any other outcome returns false, and the queued record is
	 * deleted when the file is missing or the upload succeeds.
	 */
	public boolean uploadProfilePicture(final Synchronization sync, final SyncManager.SyncProgressListener actualProgressListener, final SyncManager.SyncListener listener) throws IOException, JSONException, DisconnectException {

		OkHttpClient client = new OkHttpClient();

		ProfilePic picture = (ProfilePic) sync.data;

		Log.i(TAG, "uploadProfilePicture() -> " + picture.toString());


		String folder = "kids";

		// The user's own picture goes to the staff folder
		if(picture.kidId.equals(String.valueOf(picture.taker))) {
			folder = "staff";
		}
		File privateFile = new File(picture.photo);
		boolean profilePictureSynced = false;
		if(privateFile.exists()) {

			RequestBody requestBody = new MultipartBuilder()
					.type(MultipartBuilder.FORM)

					.addFormDataPart("folder", folder)
					.addFormDataPart("target_id", picture.kidId + "")
					.addFormDataPart("file", privateFile.getName(), RequestBody.create(MediaType.parse("image/jpg"), privateFile))
					.build();
			JSONObject requestPrint = new JSONObject();
			requestPrint.put("folder", folder);
			requestPrint.put("target_id", picture.kidId);
			requestPrint.put("file", privateFile.getAbsolutePath());

			Progress_Data requestBodyProgress = new Progress_Data(requestBody, new Progress_Data.Listener() {
				@Override public void onProgress(final int progress) {
					progressValue(sync, listener, actualProgressListener, progress / 100.0, "Subiendo...");
				}
			});

			String url = serverURL + "photo";
			Log.i(TAG, "uploadProfilePicture url: " + url);
			logger.logRequest(url, requestPrint.toString());

			long requestTime = System.currentTimeMillis();

			Request request = new Request.Builder()
					.url(url)
					.post(requestBodyProgress)
					.header("Authorization", "Bearer " + me.token)
					.build();

			// Timeouts are 30 minutes here, compared with 2 minutes for memories and notes.
			client.setConnectTimeout(30, TimeUnit.MINUTES);
			client.setReadTimeout(30, TimeUnit.MINUTES);
			Response response = client.newCall(request).execute();
			String responseString = response.body().string();
			logger.logResponse(url, response.code(), responseString.length(), System.currentTimeMillis()-requestTime);

			Log.i(TAG, "upload pp response code: " + response.code());
			Log.i(TAG, "upload pp response: " + responseString);

			if (response.code() == 403 || response.code() == 401) {
				throw new DisconnectException();
			}

			if (response.isSuccessful()) {
				profilePictureSynced = true;
				Kid kidActual;
				// Overwrite the locally cached photo with the uploaded one
				if ((kidActual = db.getKid(picture.kidId)) != null) {
					Log.i(TAG, "Actual photo located in: " + kidActual.photo);
					try {
						File initialFile;
						// A photo value starting with "http" is a remote URL with no local file,
						// so the copy goes to external storage as <id>.png instead. A local path
						// is overwritten in place.
						if(kidActual.photo.startsWith("http")){
							initialFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.pp_pekiz_profes/" + kidActual.id + ".png");
						}else{
							initialFile = new File(kidActual.photo);
						}

						// Copies the whole file through channels, from position 0 for src.size()
						// bytes. Both channels close when the block ends.
						try (FileChannel src = new FileInputStream(privateFile).getChannel();
							 FileChannel dst = new FileOutputStream(initialFile).getChannel()) {
							dst.transferFrom(src, 0, src.size());
						}
					} catch (Exception e) {
						logger.log(e, "UploaderUtility.uploadProfilePicture()");
						e.printStackTrace();
					}
				} else {
					LoggedUser user = db.getOldphoto();
					Log.i(TAG, "Actual photo located in: " + user.photo);
					try {

						File initialFile;
						if(user.photo.startsWith("http")){
							initialFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.pp_pekiz_profes/" + user.id + ".png");
						}else{
							initialFile = new File(user.photo);
						}

						try (FileChannel src = new FileInputStream(privateFile).getChannel();
							 FileChannel dst = new FileOutputStream(initialFile).getChannel()) {
							dst.transferFrom(src, 0, src.size());
						}
					} catch (Exception e) {
						logger.log(e, "UploaderUtility.uploadProfilePicture()");
						e.printStackTrace();
					}
				}

				// The upload file and the queued record are removed only after the cache copy has
				// been tried.
				privateFile.delete();

				db.delete(picture);

				return true;

			} else {
				profilePictureSynced = false;
			}
		}else{
			db.delete(picture);
		}

		return profilePictureSynced;
	}

	/**
	 * Sends every ReportData in the Synchronization as one JSON array in a form field named
	 * "reports". All rows succeed or fail together, and the result is recorded on the
	 * Synchronization by count.
	 */
	public void uploadReports(Synchronization syncronization) throws IOException, DisconnectException, JSONException {

		OkHttpClient client = new OkHttpClient();
		ArrayList<ReportData> reportData = (ArrayList<ReportData>) syncronization.data;
		// An empty list returns without a request and without recording any result on the
		// Synchronization.
		if(reportData.size() == 0){
			return;
		}

		JSONArray array = new JSONArray();
		for(ReportData data : reportData) {
			JSONObject object = new JSONObject();
			object.put("report", data.report_id);
			object.put("subreport", data.subreport_id);
			object.put("optionn", data.option_id);
			object.put("kid", data.kid_id);
			object.put("value", data.value);
			object.put("date", data.date);
			// Each entry carries the logged user's id as the professor, not a value from the
			// report row.
			object.put("professor_id", me.id);

			array.put(object);
		}
		String body = array.toString();
		Log.i(TAG, "Reports to upload: " + body);

		RequestBody requestBody = new FormEncodingBuilder()
				.add("reports", body)
				.build();

		String url = "https://core.daycare.example/" + "reports/results";
		logger.logRequest(url, body);
		long requestTime = System.currentTimeMillis();

		Request request = new Request.Builder()
				.url(url)
				.post(requestBody)
				.header("Authorization","Bearer " + me.token)
				.build();
		client.setConnectTimeout(5, TimeUnit.MINUTES);
		client.setReadTimeout(5, TimeUnit.MINUTES);
		Response response = client.newCall(request).execute();

		String responseBd = response.body().string();
		logger.logResponse(url, response.code(), responseBd.length(), System.currentTimeMillis()-requestTime);

		if(response.isSuccessful()){
			for(ReportData data : reportData){
				data.status = 1;
				db.update(data);
			}
			// Success is recorded for syncronization.count items, not reportData.size(), so the
			// caller must keep these two in step.
			syncronization.succeededPartially(syncronization.count, 0);
		} else{
			syncronization.succeededPartially(0, syncronization.count);
		}

		// Runs after the failure count is recorded, so a 401 or 403 first records the whole batch
		// as failed and then throws.
		if (response.code() == 403 || response.code() == 401) {
			throw new DisconnectException();
		}

	}

	/**
	 * Uploads notes one at a time and keeps going after a failure, counting successes. Only a
	 * DisconnectException stops the loop, and it skips the final result record. Any other
	 * exception counts that note as failed. An empty list sends nothing and records 0 succeeded
	 * and 0 failed.
	 */
	public void uploadNotes(Synchronization syncronization, final SyncManager.SyncProgressListener actualProgressListener, final SyncManager.SyncListener listener) throws DisconnectException {


		ArrayList<NotesData> notes = (ArrayList<NotesData>) syncronization.data;
		int countUploadSuccessfully = 0;
		int countUpload = notes.size();
		Log.i(TAG, "Number of notes to upload: " + countUpload);

		int actualUpload = 0;
		for (NotesData observation : notes) {
			Log.i(TAG, "Subiendo... " + observation.toString());
			boolean uploadSuccessful = false;
			try {
				uploadSuccessful = uploadOneNotesData(observation);
				if (uploadSuccessful) {
					countUploadSuccessfully++;
				}
			} catch (DisconnectException e) {
				logger.log(e, "UploaderUtility.uploadNotes()");
				throw e;
			} catch (Exception e) {
				logger.log(e, "UploaderUtility.uploadNotes()");
				e.printStackTrace();
			}
			actualUpload++;

			// Progress is the number of notes handled so far over the total. For example, the 3rd
			// of 8 gives 0.375 with the label "3 de 8". The loop body only runs when the list is
			// non-empty, so the total is never 0 here.
			progressValue(syncronization, listener, actualProgressListener, ( (double)actualUpload)/countUpload, actualUpload + " de " + countUpload);

		}
		syncronization.succeededPartially(countUploadSuccessfully, notes.size() - countUploadSuccessfully);
	}

	/**
	 * Posts one note as a multipart form, attaching voice and picture files only if they still
	 * exist on disk. Returns true only when the reply is 2xx and its JSON has "success" true. A
	 * body that is not JSON throws JSONException, which uploadNotes counts as a failure.
	 */
	private boolean uploadOneNotesData(NotesData notesData)
			throws IOException, JSONException, DisconnectException {
		OkHttpClient client = new OkHttpClient();
		MultipartBuilder builder = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("professor", notesData.taker + "")
				.addFormDataPart("kid", notesData.kidId + "")
				.addFormDataPart("note", URLDecoder.decode(notesData.content,"UTF-8"))
				.addFormDataPart("date", notesData.date);

		JSONObject requestPrint = new JSONObject();
		requestPrint.put("professor", notesData.taker);
		requestPrint.put("kid", notesData.kidId);
		requestPrint.put("note", notesData.content);
		requestPrint.put("date", notesData.date);

		File fVoice = null;
		File fPicture = null;

		// A voice path whose file is missing still sends the note without audio, rather than
		// failing the note.
		if (notesData.voice != null) {

			fVoice = new File(notesData.voice);

			if(fVoice.exists()){
				builder = builder.addFormDataPart(
						"voice",
						fVoice.getName(),
						RequestBody.create(MediaType.parse("application/octet-stream"),
								fVoice));
				requestPrint.put("voice", fVoice.getAbsolutePath());
			}

		}
		if (notesData.photo != null) {

			fPicture = new File(notesData.photo);

			if(fPicture.exists()){
				builder = builder.addFormDataPart(
						"picture",
						fPicture.getName(),
						RequestBody.create(
								MediaType.parse("application/octet-stream"),
								fPicture));
				requestPrint.put("picture", fPicture.getAbsolutePath());
			}

		}
		RequestBody requestBody = builder.build();


		String url = "https://core.daycare.example/" + "notes";

		Log.i(TAG, "Upload notes url: " + url);
		logger.logRequest(url, requestPrint.toString());
		long requestTime = System.currentTimeMillis();

		Request request = new Request.Builder().url(url)
				.post(requestBody)
				.header("Authorization", "Bearer " + me.token).build();
		client.setConnectTimeout(2, TimeUnit.MINUTES);
		client.setReadTimeout(2, TimeUnit.MINUTES);
		Response response = client.newCall(request).execute();

		String responseError = response.body().string();
		logger.logResponse(url, response.code(), responseError.length(), System.currentTimeMillis()-requestTime);
		Log.i(TAG, "Notes upload response code: " + response.code());
		Log.i(TAG, "Notes upload result: -> " + responseError);

		if (response.code() == 403 || response.code() == 401) {
			Log.e(TAG, "Response code: " + response.code());
			throw new DisconnectException();
		}

		// The body must be JSON. It is parsed after the status code is checked for 401 and 403.
		JSONObject results = new JSONObject(responseError);

		if (response.isSuccessful()) {
			if (results.getBoolean("success")) {
				notesData.status = 2;
				db.update(notesData);
				// fVoice and fPicture are set whenever a path was given, even if the file was
				// missing. A delete on a missing file just returns false.
				if (fVoice != null) {
					fVoice.delete();
				}
				if (fPicture != null) {
					fPicture.delete();
				}
				return true;
			}
		} else {
			Log.e(TAG, "Response is NOT succesfull");
		}

		return false;

	}

	/**
	 * Sends all attendances in one JSON request and records the result on the Synchronization by
	 * count. IO and JSON errors are caught and counted as a full failure, but a
	 * DisconnectException propagates and skips that count.
	 */
	public void uploadAttendances(Synchronization syncronization) throws DisconnectException {
		// Stays true unless the request finishes and the reply is parsed, so the check after the
		// try block records a failure for any caught exception.
		boolean errorUploading = true;
		ArrayList<Attendance> attendances = null;
		try {
			attendances = (ArrayList<Attendance>) syncronization.data;
			JSONArray attendancesArray = new JSONArray();

			for (Attendance attendance : attendances) {
				// A row that cannot be converted is logged and left out of the array. The success
				// count later still uses the full list size.
				try {
					JSONObject attendanceObject = new JSONObject();
					attendanceObject.put("kid_id", attendance.idKid);
					attendanceObject.put("attendance_date", attendance.date);
					attendanceObject.put("attendance_status", attendance.assist);
					attendanceObject.put("group_id", attendance.group);
					// The location always comes from the logged user, not from the attendance row.
					attendanceObject.put("location_id", me.location);
					attendancesArray.put(attendanceObject);
				} catch (Exception e) {
					logger.log(e, "UploaderUtility.uploadAttendances()");
					e.printStackTrace();
				}
			}
			JSONObject attendanceUpload = new JSONObject();
			attendanceUpload.put("attendance_data", attendancesArray);

			OkHttpClient client = new OkHttpClient();
			String bodyRequest = attendanceUpload.toString();
			RequestBody body = RequestBody.create(NetConstants.JSON_SQUAREUP, bodyRequest);

			String url = "https://core.daycare.example/save-attendance";
			Log.i(TAG, "attendance url: " + url);
			Log.i(TAG, "body -> " + bodyRequest);


			logger.logRequest(url, bodyRequest);
			long requestTime = System.currentTimeMillis();
			Request request = new Request.Builder()
					.url(url)
					.post(body)
					.header("Authorization", "Bearer " + me.token)
					.build();
			// The shortest timeouts in this class: 30 seconds each for connect and read.
			client.setConnectTimeout(30, TimeUnit.SECONDS);
			client.setReadTimeout(30, TimeUnit.SECONDS);


			Response response = client.newCall(request).execute();
			String result = response.body().string();
			logger.logResponse(url, response.code(), result.length(), System.currentTimeMillis()-requestTime);

			Log.i(TAG, "attendance result -> " + result);

			if (response.code() == 403 || response.code() == 401) {
				throw new DisconnectException();
			}

			JSONObject resultObject = new JSONObject(result);

			// Success is decided only by the JSON "success" flag, not the HTTP status. A reply
			// without that key throws JSONException and is handled as an error.
			if (resultObject.getBoolean("success")) {
				for (Attendance attendance : attendances) {
					attendance.status = 1;
					// Saved with insert rather than update after status is set to 1; what happens
					// to existing rows depends on LocalDatabase.
					db.insert(attendance);
				}
				syncronization.succeededPartially(attendances.size(), 0);
			} else {
				syncronization.succeededPartially(0, attendances.size());
			}
			errorUploading = false;
		} catch (IOException e) {
			logger.log(e, "UploaderUtility.uploadAttendances()");
			e.printStackTrace();
		} catch (JSONException e) {
			logger.log(e, "UploaderUtility.uploadAttendances()");
			e.printStackTrace();
		}
		if (errorUploading) {
			// When the list was never read, one failure is recorded so the sync still registers an
			// error.
			syncronization.succeededPartially(0, attendances != null ? attendances.size() : 1);
		}
	}

	/**
	 * Signals a 401 or 403 reply, so callers can stop syncing rather than retry items that would
	 * fail the same way.
	 */
	public static class DisconnectException extends Exception {

	}

}
