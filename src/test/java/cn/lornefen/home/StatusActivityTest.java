package cn.lornefen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
    @Test public void unpairedPageIsOnSpaceAndOffersConnecting() throws Exception {
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        Stubs.until(() -> Stubs.shows(root, "先连接手机，即可查看私人服务状态"));
        View page = ((ViewGroup) root).getChildAt(0);
        // Fixes the colour's value, so the background check below cannot pass after both sides
        // change.
        assertEquals(0xFF0B1626, activity.getColor(R.color.space));
        assertEquals(activity.getColor(R.color.space), ((ColorDrawable) page.getBackground()).getColor());
        Stubs.click(root, "连接手机");
        assertEquals(FilesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void pairedPageShowsTheServersStatus() throws Exception {
        Stubs.pair(RuntimeEnvironment.getApplication());
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        // Waits for the header lines in order, up to the start of the updated-at line.
        Stubs.until(() -> Stubs.all(root).startsWith("返回首页\n刷新状态\n服务状态\n家里的连接、服务与空间\n更新于 "));
        String shown = Stubs.all(root);
        assertTrue(shown, shown.contains("当前线路\n新加坡\n当前节点 SG-02"));
        assertTrue(shown, shown.contains("媒体库  ·  暂不可达"));
        assertTrue(shown, shown.contains("订阅更新\n更新正常"));
    }
}
