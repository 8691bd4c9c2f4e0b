package abbi.io.abbisdk.display;

import android.view.View;
import android.view.ViewGroup;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import abbi.io.abbisdk.*;
import obronor.elementfleet.tech.obronor.TestApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class ZzDebugTest {
    @BeforeClass public static void seed() throws Exception { LauncherTest.seed(); }
    static void dump(View v, String ind) {
        if (ind.length() > 2 && !(v.getClass().getName().startsWith("abbi"))) { if (!(v instanceof ViewGroup)) return; }
        System.out.println("DBG " + ind + v.getClass().getSimpleName() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "") + " shown=" + v.isShown());
        if (v instanceof ViewGroup && ind.length() < 40) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    @Test public void debug() throws Exception {
        TestApp.launch();
        for (int i = 0; i < 250; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("DBG log=" + stubserver.StubServer.LOG);
        System.out.println("DBG events=" + stubserver.Store.table("sdkEvents").size());
        abbi.io.abbisdk.model.WMPromotionObject p = PromotionManager.getInstance().getCurrentPromotion();
        System.out.println("DBG promo=" + p + (p != null ? " cls=" + p.getCls() : ""));
        System.out.println("DBG data=" + DataStore.getInstance().getPromotions() + " pdm=" + PromotionDataManager.getInstance().getPromotion(401L));
        for (View r : ViewUtils2.getAllRootViews()) dump(r, "");
    }
}
