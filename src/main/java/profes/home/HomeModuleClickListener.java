/*
 * Opens a module's web page: each instance holds the activity, a title and a URL and, on click,
 * starts ModalWebview2 with them.
 */
package profes.home;

import android.content.Intent;
import android.view.View;

import profes.util.ModalWebview2;

class HomeModuleClickListener implements View.OnClickListener {

    private final HomeActivity homeActivity;
    private final String groupName;
    private final String url;

    HomeModuleClickListener(final HomeActivity homeActivity, final String groupName, final String url) {
        this.homeActivity = homeActivity;
        this.groupName = groupName;
        this.url = url;
    }

    /**
     * Builds the intent on the application context and starts it from the activity, without extra
     * flags.
     */
    @Override
    public void onClick(View view) {
        Intent intent2 = new Intent(homeActivity.getApplicationContext(), ModalWebview2.class);
        intent2.putExtra("TITLE", groupName);
        intent2.putExtra("URL", url);
        intent2.putExtra("EXTERNAL", "");
        intent2.putExtra("VIDEO", false);
        homeActivity.startActivity(intent2);
    }
}
