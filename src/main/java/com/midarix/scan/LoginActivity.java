/*
 * Signs in with phone and password. login posts them to /api/auth/login, stores the returned token
 * and user, then runs Profile.sync and finishes with RESULT_OK when that calls back. Without a
 * bound server it opens ServerActivity instead. expired is the shared exit for other screens that
 * get a 401: it clears the token, opens this screen and closes the caller.
 */
package com.midarix.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * 登录：手机号 + 密码，登上后同步一次资料再回去（RESULT_OK）。
 */
public class LoginActivity extends AppCompatActivity {

    private EditText phone, pass;
    private TextView msg;
    /**
     * Set while a request is in flight so repeated taps send nothing; reset only on failure, since
     * success finishes the activity.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Ui.page(this, "手机号登录");
        col.addView(Ui.label(this, "用平台开通时的手机号登。", 12.5f, Ui.c(this, R.color.ink3)), Ui.top(this, -2, -2, 4));

        LinearLayout card = Ui.card(this);
        phone = field("手机号", InputType.TYPE_CLASS_PHONE);
        pass = field("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(phone);
        card.addView(pass, Ui.top(this, -1, -2, 8));
        col.addView(card, Ui.top(this, -1, -2, 14));

        msg = Ui.label(this, "", 12.5f, Ui.c(this, R.color.red_deep));
        col.addView(msg, Ui.top(this, -1, -2, 10));

        TextView go = Ui.strong(this, "登录", 15, 0xFFFFFFFF);
        go.setGravity(Gravity.CENTER);
        go.setBackground(Ui.round(this, Ui.c(this, R.color.brand), 14, 0, 0));
        go.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        go.setOnClickListener(v -> login());
        col.addView(go, Ui.top(this, -1, -2, 14));
    }

    private EditText field(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setTextSize(15); e.setSingleLine(true); e.setInputType(type);
        return e;
    }

    private void login() {
        if (busy) return;
        String base = Store.base(this);
        if (base.isEmpty()) {
            msg.setText("还没连上厂里那台电脑，先扫电脑上的码绑一下，再来登录。");
            startActivity(new Intent(this, ServerActivity.class));
            return;
        }
        // The phone is trimmed; the password is kept exactly as typed.
        String who = phone.getText().toString().trim(), pw = pass.getText().toString();
        if (who.isEmpty() || pw.isEmpty()) { msg.setText("手机号和密码都要填"); return; }
        String body;
        try { body = new JSONObject().put("login", who).put("password", pw).toString(); }
        catch (Exception e) { return; }
        busy = true;
        msg.setText("正在登录…");
        // An empty token means no Authorization header on this call.
        Net.postAsync(base + "/api/auth/login", "", body, 10000, r -> {
            String tok = "", name = "", login = who;
            // A parse failure leaves tok empty, which then counts as a failed login.
            if (r.ok()) try {
                JSONObject j = new JSONObject(r.body);
                tok = j.optString("token", "");
                JSONObject u = j.optJSONObject("user");
                if (u != null) {
                    name = u.optString("display_name", "");
                    if (name.isEmpty()) name = u.optString("name", "");
                    // When a user object is present, the server's login replaces the typed phone.
                    login = u.optString("login", who);
                }
            } catch (Exception ignore) {}
            // An empty token covers non-2xx replies and 2xx replies without a token alike; why
            // chooses the message from the status code.
            if (tok.isEmpty()) { busy = false; msg.setText(why(r)); return; }
            Store.setToken(this, tok);
            Store.setUser(this, name, login);
            // 资料同步完不论成败都回去：令牌已存下，首页会按它重画。
            Profile.sync(this, base, tok, code -> { setResult(RESULT_OK); finish(); });
        });
    }

    /** 令牌失效（别的页收到 401）：清掉令牌，去登录页，那页关掉。 */
    static void expired(Activity a) {
        Toast.makeText(a, "登录过期了，重新登一次就好", Toast.LENGTH_SHORT).show();
        Store.clearToken(a);
        a.startActivity(new Intent(a, LoginActivity.class));
        a.finish();
    }

    private String why(Net.Reply r) {
        if (r.code == 401) return "手机号或密码不对";
        if (r.code == 0) return "连不上那台电脑。看看电脑上的软件开着没有、手机和电脑是不是同一个 WiFi。";
        // Reached when the status was 2xx but no token came back.
        if (r.ok()) return "电脑回的话看不懂，没登上。问一下我们。";
        return "电脑回了 " + r.code + "，没登上。过一会儿再试，还不行就问一下我们。";
    }
}
