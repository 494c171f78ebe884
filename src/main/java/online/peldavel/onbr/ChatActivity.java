/*
 * Shows a chat thread in a WebView, fetching it through TaskChat at start and every 5 seconds from
 * a Timer, and rebuilding the whole page from each reply. Messages go out through TaskChatSend
 * from the button or the keyboard's send key, and a send reported as successful triggers an
 * immediate fetch. Both tasks report to onTaskComplete, told apart by taskName. A reply must look
 * like a JSON object with a boolean status, or a fallback page or toast appears.
 */
package online.peldavel.onbr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import online.peldavel.database.Singleton;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskChat;
import online.peldavel.tasks.TaskChatSend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements OnTaskComplete, View.OnClickListener, TextView.OnEditorActionListener {

    private WebView webView;
    private EditText edtMsg;
    private Button btnEnviar;
    private Timer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        webView = findViewById(R.id.webView);
        edtMsg = findViewById(R.id.edtMsg);
        btnEnviar = findViewById(R.id.btnEnviar);

        edtMsg.setImeActionLabel("Enviar", KeyEvent.KEYCODE_ENTER);
        edtMsg.setOnEditorActionListener(this);

        btnEnviar.setOnClickListener(this);

        // Scrolls to the bottom each time a new page becomes visible, so the newest messages stay
        // in view after every reload.
        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                webView.pageDown(true);
            }

        });

        // Placeholder page shown until the first fetch replies.
        String html = getString(R.string.chat_not_conecting);

        webView.loadDataWithBaseURL("", html, "text/html; charset=utf-8", "UTF-8", null);

        // This fetch and the timer's first run, at delay 0, both start right away, so two fetches
        // go out at launch.
        receber_mensagens();

        // Polls for new messages every 5 seconds
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own background thread, not the UI thread.
                receber_mensagens();
            }
        }, 0, 5000);


        Singleton.getInstance().verificaTokenEnviado();
    }


    @Override
    protected void onDestroy() {
        // Polling stops with the screen.
        timer.cancel();
        super.onDestroy();
    }


    @Override
    public void onTaskComplete(String taskName, Object result) {
        // Fetch replies rebuild the page, and send replies trigger a refetch or a toast.
        if (taskName == TaskChat.class.getName()) {
            if (result != null) {
                String resultado = (String) result;

                // Only text framed by { and } is parsed. Any other non-empty text is loaded into
                // the WebView as HTML as it stands, and an empty reply loads a blank page.
                if (!resultado.isEmpty() && resultado.startsWith("{") && resultado.endsWith("}")) {

                    try {
                        JSONObject jsonObject = new JSONObject(resultado);

                        // A missing status or mensagens key throws JSONException, which shows the
                        // same error page as a false status.
                        if (jsonObject.getBoolean("status")) {
                            JSONArray jsonMensagens = jsonObject.getJSONArray("mensagens");

                            // An empty array loads the chat_sem_msgs page instead.
                            if (jsonMensagens != null && jsonMensagens.length() > 0) {

                                // The page is chat_html_base, then one block per message in array
                                // order, then chat_html_fim.
                                String html = getString(R.string.chat_html_base);

                                for (int i = 0; i < jsonMensagens.length(); i++) {
                                    JSONObject jsonObjectMsg = jsonMensagens.getJSONObject(i);

                                    // A message with a non-empty usuario_nome goes in a div of
                                    // class l under that name, and any other goes in a div of
                                    // class r under motorista_nome. Names and text are
                                    // HTML-escaped first.
                                    if (!jsonObjectMsg.isNull("usuario_nome") && jsonObjectMsg.getString("usuario_nome").length() > 0)
                                        html += "<div class=\"l\"><div class=\"msg u_msg\"><strong>" + TextUtils.htmlEncode(jsonObjectMsg.getString("usuario_nome")) + "</strong><br />" + TextUtils.htmlEncode(jsonObjectMsg.getString("mensagem")) + "</div></div>";
                                    else
                                        html += "<div class=\"r\"><div class=\"msg m_msg\"><strong>" + TextUtils.htmlEncode(jsonObjectMsg.getString("motorista_nome")) + "</strong><br />" + TextUtils.htmlEncode(jsonObjectMsg.getString("mensagem")) + "</div></div>";

                                }

                                html += getString(R.string.chat_html_fim);

                                webView.loadDataWithBaseURL("", html, "text/html; charset=utf-8", "UTF-8", null);

                            }
                            else
                                webView.loadDataWithBaseURL("", getString(R.string.chat_sem_msgs), "text/html; charset=utf-8", "UTF-8", null);

                        } else {
                            webView.loadDataWithBaseURL("", getString(R.string.chat_json_err_msg), "text/html; charset=utf-8", "UTF-8", null);
                        }

                    } catch (JSONException e) {

                        webView.loadDataWithBaseURL("", getString(R.string.chat_json_err_msg), "text/html; charset=utf-8", "UTF-8", null);
                    }

                } else {
                    webView.loadDataWithBaseURL("", resultado, "text/html; charset=utf-8", "UTF-8", null);
                }

            } else {
                // A null result loads the chat_not_conected page.
                webView.loadDataWithBaseURL("", getString(R.string.chat_not_conected), "text/html; charset=utf-8", "UTF-8", null);
            }
        } else if (taskName == TaskChatSend.class.getName()) {
            if (result != null) {
                String resultado = (String) result;

                if (!resultado.isEmpty() && resultado.startsWith("{") && resultado.endsWith("}")) {
                    try {
                        JSONObject jsonObject = new JSONObject(resultado);

                        // A false status does nothing, so the toast appears only for a malformed,
                        // unparseable or missing reply.
                        if (jsonObject.getBoolean("status")) {
                            receber_mensagens();
                        }
                    } catch (JSONException e) {

                        Toast.makeText(this, R.string.chat_send_not_possible, Toast.LENGTH_LONG).show();

                    }
                } else {
                    Toast.makeText(this, R.string.chat_send_not_possible, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.chat_send_not_possible, Toast.LENGTH_LONG).show();
            }
        }
    }


    private void receber_mensagens() {
        new TaskChat(this).execute();
    }


    private void enviar_mensagem() {

        // Sends the text as typed, with no empty check, and clears the field at once without
        // waiting for the reply.
        new TaskChatSend(this).execute(edtMsg.getText().toString());
        edtMsg.getText().clear();
    }


    @Override
    public void onClick(View v) {

        if (v == btnEnviar) {
            enviar_mensagem();
        }
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId,
                                  KeyEvent event) {
        // The keyboard's "Enviar" key reports the action id given to setImeActionLabel, with no event.
        if (v == edtMsg && (actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {
            enviar_mensagem();
        }
        // Returns true for every action, so the editor's default handling is always consumed.
        return true;
    }
}
