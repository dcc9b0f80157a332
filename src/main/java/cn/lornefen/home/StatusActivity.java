/*
 * Shows the home server's status page. While the page is visible, it reads the stored device token
 * and requests a status report every 30 seconds. It then turns the JSON reply into cards for the
 * proxy line, disk space, services and subscription updates. Requests run on one background
 * thread, and results return to the main thread through the handler, which alone changes views and
 * the loading flag. A missing token or a 401 reply reveals a button that opens FilesActivity so
 * the phone can be connected.
 */
package cn.lornefen.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StatusActivity extends BaseActivity {
    /**
     * Every refresh builds its client through this static factory, so assigning another factory
     * changes all later requests.
     */
    static TransferClient.Factory clients = TransferClient::new;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout content, cards;
    private TextView summary;
    private Button refresh, connect;
    /**
     * Written on the worker thread and read in onDestroy on the main thread; it is non-null only
     * while a request is running.
     */
    private volatile TransferClient client;
    /**
     * The visible flag stops the tick from rescheduling itself. The loading flag blocks
     * overlapping refreshes until settled runs on the main thread.
     */
    private boolean visible, loading;
    /**
     * onResume posts this at once, so each resume refreshes immediately and then again every 30000
     * ms until onPause.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { if (visible) { refresh(); handler.postDelayed(this, 30000L); } } };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        content = page();
        refresh = bar(content, "刷新状态"); refresh.setOnClickListener(v -> refresh());
        add(content, text("服务状态", 30, true), 24); add(content, text("家里的连接、服务与空间", 14, false), 8); summary = text("正在读取…", 13, false); summary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(content, summary, 20);
        connect = button("连接手机"); connect.setOnClickListener(v -> startActivity(new Intent(this, FilesActivity.class))); connect.setVisibility(View.GONE); add(content, connect, 8); cards = column(); add(content, cards, 8);
    }
    @Override protected void onResume() { super.onResume(); visible = true; handler.post(tick); }
    @Override protected void onPause() { visible = false; handler.removeCallbacks(tick); super.onPause(); }
    /**
     * Removing every posted callback keeps late results from touching views. Any running client is
     * cancelled on its own thread, and the worker is then shut down.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); TransferClient active = client; if (active != null) new Thread(active::cancel, "status-cancel").start(); worker.shutdownNow(); super.onDestroy(); }

    private void refresh() {
        // If the token cannot be read, earlier cards stay on screen; only an empty token clears
        // them.
        if (loading || isDestroyed()) return; String token; try { token = new DeviceCredentials(this).token(); } catch (Exception e) { summary.setText("无法读取连接信息，请重新连接手机"); connect.setVisibility(View.VISIBLE); return; }
        if (token.isEmpty()) { summary.setText("先连接手机，即可查看私人服务状态"); connect.setVisibility(View.VISIBLE); cards.removeAllViews(); return; }
        connect.setVisibility(View.GONE); loading = true; refresh.setEnabled(false); summary.setText("正在更新状态…");
        // settled runs even when render throws, so the button is re-enabled. Cards added before
        // the failure remain. Only an ApiException with status 401 brings back the connect button.
        worker.execute(() -> { TransferClient current = clients.create(); client = current; try { JSONObject status = current.status(token); handler.post(() -> { if (!isDestroyed()) { try { render(status); } catch (Exception e) { summary.setText("服务器返回的状态无效，请稍后重试"); } settled(); } }); } catch (Exception e) { handler.post(() -> { if (!isDestroyed()) { summary.setText("刷新失败；下方可能是上次结果。\n" + (e.getMessage() == null ? "请稍后重试" : e.getMessage())); if (e instanceof TransferClient.ApiException && ((TransferClient.ApiException)e).status == 401) connect.setVisibility(View.VISIBLE); settled(); } }); } finally { client = null; } });
    }
    private void settled() { loading = false; refresh.setEnabled(true); }
    private void render(JSONObject status) throws Exception {
        cards.removeAllViews(); JSONObject proxy=status.getJSONObject("proxy"), disk=status.getJSONObject("disk"), sub=status.getJSONObject("subscription");
        // Unknown region codes fall back to a generic label, and a mode of direct or a node of
        // DIRECT overrides the region.
        String r=proxy.optString("region"); String line="SG".equals(r)?"新加坡":"HK".equals(r)?"香港":"JP".equals(r)?"日本":"TW".equals(r)?"台湾":"代理线路"; String connection="direct".equals(proxy.optString("mode"))||"DIRECT".equals(proxy.optString("node"))?"直连线路":line;
        card("当前线路", "online".equals(proxy.optString("state"))?connection:"暂时无法读取", proxy.optString("node").isEmpty()?"代理服务没有返回状态":("当前节点 "+proxy.optString("node")));
        card("服务器空间", size(disk.getLong("freeBytes"))+" 可用", "已用 "+size(disk.getLong("usedBytes"))+" / 总计 "+size(disk.getLong("totalBytes")));
        JSONArray services=status.getJSONArray("services"); StringBuilder names=new StringBuilder();
        // A service without a name makes getString throw, which ends render and shows the
        // invalid-status message.
        for(int i=0;i<services.length();i++){JSONObject s=services.getJSONObject(i); if(i>0)names.append('\n'); names.append(s.getString("name")).append("  ·  ").append("online".equals(s.optString("state"))?"在线":"暂不可达");}
        card("服务运行情况", "私人服务", names.toString());
        String state=sub.optString("state"), title="healthy".equals(state)?"更新正常":"checking".equals(state)?"正在检查":"failed".equals(state)?"更新失败，沿用原配置":"attention".equals(state)?"需要检查代理运行状态":"尚无更新记录";
        // lastSuccess is an offset timestamp converted to the device's zone and shown as month-day
        // hour:minute. A malformed value throws, just as a missing name does.
        String ok=sub.optString("lastSuccess"); if(!ok.isEmpty()) ok=OffsetDateTime.parse(ok).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm")); card("订阅更新", title, (ok.isEmpty()?"":"上次成功："+ok+"\n")+"每 6 小时检查，验证通过后更新");
        String at=OffsetDateTime.parse(status.getString("checkedAt")).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss")); summary.setText("更新于 "+at+" · 仅你可见");
    }
    private void card(String label, String value, String detail) { LinearLayout card=panel(); card.addView(text(label,13,false)); add(card,text(value,23,true),12); add(card,text(detail,14,false),12); add(cards,card,16); }
    /**
     * Divides by 2^30 with one decimal, so 1610612736 bytes becomes "1.5 GiB"; the fixed locale
     * keeps '.' as the decimal mark.
     */
    private static String size(long b){return String.format(Locale.CHINA,"%.1f GiB",b/1073741824d);}
}
