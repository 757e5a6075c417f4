package profes.sync;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.util.Map;

import profes.tools.NetConstants;

/**
 * Storage (S3) helpers shared by the uploads: one S3 client for the app, pointed at the
 * storage host of NetConstants (path-style addressing, unsigned requests: the app holds no
 * storage keys), the TransferUtility built on it, and the progress map of a transfer.
 */
public class Util {

    private static AmazonS3Client sS3Client;
    private static TransferUtility sTransferUtility;

    public static synchronized AmazonS3Client getS3Client() {
        if (sS3Client == null) {
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setConnectionTimeout(60 * 1000);
            configuration.setSocketTimeout(5 * 60 * 1000);
            AmazonS3Client client = new AmazonS3Client(new AnonymousAWSCredentials(),
                    Region.getRegion(Regions.US_EAST_1), configuration);
            client.setEndpoint(NetConstants.STORAGE_URL);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            sS3Client = client;
        }
        return sS3Client;
    }

    /** The public address of an uploaded object, e.g. https://storage.example/bucket/FolderAndroid/a.mp4. */
    public static String getObjectUrl(String bucket, String key) {
        return getS3Client().getUrl(bucket, key).toString();
    }

    public TransferUtility getTransferUtility(Context context) {
        synchronized (Util.class) {
            if (sTransferUtility == null) {
                sTransferUtility = TransferUtility.builder()
                        .context(context.getApplicationContext())
                        .s3Client(getS3Client())
                        .build();
            }
            return sTransferUtility;
        }
    }

    /**
     * Puts the state of a transfer into map: "id", "checked", "fileName", "bytes" (transferred),
     * "bytesTotal", "state" and "progress" as a whole percentage 0-100.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void fillMap(Map map, TransferObserver observer, boolean isChecked) {
        long total = observer.getBytesTotal();
        long transferred = observer.getBytesTransferred();
        int progress = total <= 0 ? 0 : (int) Math.min(100, (transferred * 100) / total);
        map.put("id", observer.getId());
        map.put("checked", isChecked);
        map.put("fileName", observer.getAbsoluteFilePath());
        map.put("bytes", transferred);
        map.put("bytesTotal", total);
        map.put("state", observer.getState());
        map.put("progress", progress);
    }
}
