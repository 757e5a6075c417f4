/*
 * Keeps the static list of tutorials for one category, the Intent extra keys, and the category
 * keys shared by the tutorial screens. ArrayVideo converts a category key to a DataTutos constant
 * and replaces array_tutos with a new list of that category's entries. IntentView opens
 * VideoDataView with a title and a video URL. The home screen sends a category key, the details
 * screen calls ArrayVideo with it, and a tapped entry is then passed to IntentView.
 */
package profes.tutorials;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import profes.model.Tutorials;

public class TutorialsHelper {

    /**
     * Null until ArrayVideo first runs; each call assigns a new list, so any list that was handed
     * out earlier is left unchanged.
     */
    public static ArrayList<Tutorials> array_tutos;
    /**
     * Extra keys: VIDEO_URL and VIDEO_TITLE go to the player screen, and VIDEO_TYPE carries the
     * category key to the details screen.
     */
    public static String VIDEO_URL = "video_url";
    public static String VIDEO_TITLE = "video_title";
    public static String VIDEO_TYPE = "video_type";
    /**
     * Each category value is spelled exactly like a DataTutos constant, because ArrayVideo
     * resolves it with valueOf.
     */
    public static String REPORTES = "reportes";
    public static String OBSERVACION = "observacion";
    public static String ARCHIVO = "archivo";
    public static String ASISTENCIA = "asistencia";
    public static String FOTOS = "fotos";
    public static String EVENTOS = "eventos";
    public static String REFRESH = "refresh";
    public static String SINCRONIZAR = "sincronizar";


    /**
     * Puts the title and URL under VIDEO_TITLE and VIDEO_URL, so VideoDataView must read both
     * extras under those keys.
     */
    public static void IntentView(Context context, String url_video, String title){
        Intent it = new Intent(context, VideoDataView.class);
        it.putExtra(VIDEO_TITLE, title);
        it.putExtra(VIDEO_URL, url_video);
        context.startActivity(it);
    }

    public static void ArrayVideo(String video_type) {

        // valueOf is case-sensitive and exact: "fotos" maps to fotos, but "Fotos" throws
        // IllegalArgumentException, and a null key throws NullPointerException.
        DataTutos type = DataTutos.valueOf(video_type);
        array_tutos = new ArrayList<>();

        // Each entry gets its arguments in the order title, image URL, video URL. For example,
        // ArrayVideo("fotos") leaves three entries and "eventos" leaves one, while refresh has no
        // case and leaves the list empty.
        switch (type) {

            case reportes:
                array_tutos.add(new Tutorials("¿Cómo diligenciar un reporte?",
                        "https://i.vimeocdn.com/type/670136782_100x75.webp",
                        "https://player.vimeo.com/external/245451579.hd.mp4?s=411685bfe086ca70b42dc558f2b7fc9cbb3ca285&profile_id=174"));

                array_tutos.add(new Tutorials("¿Cómo hacer un reporte multiple?",
                        "https://i.vimeocdn.com/type/670994513_100x75.jpg",
                        "https://player.vimeo.com/external/245450756.hd.mp4?s=a4ec4cda6085096104bebddb41865e43473beba3&profile_id=174"));
                break;


            case fotos:
                array_tutos.add(new Tutorials("¿Cómo hacer fotos grupales?",
                        "https://i.vimeocdn.com/type/670135016_100x75.webp",
                        "https://player.vimeo.com/external/245450272.hd.mp4?s=c9b145fc9f5dfc26eb4a1a66c76210736aa26b2e&profile_id=174"));

                array_tutos.add(new Tutorials("¿Cómo etiquetar fotos?",
                        "https://i.vimeocdn.com/type/671049519_100x75.jpg",
                        "https://player.vimeo.com/external/245447763.hd.mp4?s=ef2da200832c04e4dcc589239a9d92ce1a10a563&profile_id=174"));

                array_tutos.add(new Tutorials("¿Cómo hacer las fotos de perfil?",
                        "https://i.vimeocdn.com/type/670134349_100x75.webp",
                        "https://player.vimeo.com/external/245450120.hd.mp4?s=bd16133b78d30823f9d5e161e5ef45e2d7d2cf6d&profile_id=174"));
                break;


            case eventos:
                array_tutos.add(new Tutorials("¿Cómo hacer un evento?",
                        "https://i.vimeocdn.com/type/671048137_100x75.jpg",
                        "https://player.vimeo.com/external/245449570.hd.mp4?s=f06543d810242dec0597d24423b2b842f1e887b2&profile_id=174"));
                break;

            case sincronizar:
                array_tutos.add(new Tutorials("¿Cómo refrescar la aplicación?",
                        "https://i.vimeocdn.com/type/670136199_100x75.webp",
                        "https://player.vimeo.com/external/245451457.hd.mp4?s=ee6759535486d92a8d35e525698f8aa6a93a249c&profile_id=174"));

                array_tutos.add(new Tutorials("¿Cómo sincronizar los datos?",
                        "https://i.vimeocdn.com/type/670137123_100x75.webp",
                        "https://player.vimeo.com/external/245451986.hd.mp4?s=1a87115ba836d513ac5f1b7d31f0ca6951610c7e&profile_id=174"));

                break;

            case observacion:
                array_tutos.add(new Tutorials("¿Cómo crear una observación?",
                        "https://i.vimeocdn.com/type/670136020_100x75.webp",
                        "https://player.vimeo.com/external/245451104.hd.mp4?s=9f031320102dcce91c01138941719247895b1191&profile_id=174"));
                break;

            case asistencia:
                array_tutos.add(new Tutorials("¿Cómo crear una observación?",
                        "https://i.vimeocdn.com/type/670136020_100x75.webp",
                        "https://player.vimeo.com/external/245446849.hd.mp4?s=49ad6d3baae673b264fa2d19808d739e51e7a627&profile_id=174"));
                break;

            case archivo:
                array_tutos.add(new Tutorials("¿Cómo visualizar y descargar un archivo?",
                        "https://i.vimeocdn.com/type/670127242_100x75.webp",
                        "https://player.vimeo.com/external/245444816.hd.mp4?s=631204bdc742ec9d3a471cfee9c9663a54ff2a62&profile_id=174"));
                break;
        }
    }


    /**
     * Constant names double as the category strings above, so renaming a constant also breaks the
     * matching string.
     */
    public enum DataTutos {
        refresh, fotos, reportes, sincronizar, observacion, eventos, asistencia, archivo
    }



}
