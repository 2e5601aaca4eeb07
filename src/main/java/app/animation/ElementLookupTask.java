package app.animation;

import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import text.StringUtils;
import app.element.ui.AppSettings;
import util.Utils;

/**
 * Resolves an element with a GET to the base URL plus postfix and reads talvovan_id from the JSON
 * reply. The result either goes to the callback or opens the element, or a toast is shown.
 */
public class ElementLookupTask extends AsyncTaskBase
{
    private BaseActivity activity;
    private String postfix;
    private String error = "";
    private String talvovanId = "";
    private Element element;
    private LookupCallback callback; // опциональный callback
    
    /**
     * Callback на событие: пришёл результат запроса определения элемента.
     */
    public interface LookupCallback
    {
        /**
         * Вызывается в UI потоке по завершении запроса.
         * @param error текст ошибки (пустая строка = успех)
         * @param element найденный элемент (null при ошибке или отсутствии)
         */
        boolean onResult(String error, Element element);
    }
    
    /** Конструктор без callback. */
    public ElementLookupTask(BaseActivity activity, String postfix)
    {
        this.activity = activity;
        this.postfix = postfix;
        this.callback = null;
    }
    
    /** Конструктор с callback. */
    public ElementLookupTask(BaseActivity activity, String postfix, LookupCallback callback)
    {
        this.activity = activity;
        this.postfix = postfix;
        this.callback = callback;
    }
    
    @Override
    public boolean isActivityValid()
    {
        return BaseActivity.isAlive(activity);
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
        String baseUrl = ServerConfig.getBaseUrl();
        // With no base URL no request is made and only the error is set.
        if (baseUrl.length() == 0)
        {
            error = "no base url in DB";
            return null;
        }
        String url = Utils.normalizeUrl(baseUrl) + postfix;
        try
        {
            URL dataUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) dataUrl.openConnection();
            HttpConfigurer.configure(urlConnection);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setUseCaches (false);
            int responseCode = urlConnection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                // Cleared before parsing so the check below sees only the talvovan_id from this
                // response.
                talvovanId = "";
                String response = StringUtils.readStream(urlConnection.getInputStream());
                // Besides returning the error text, this sets talvovanId. An empty result means
                // success.
                error = parseResponse4(response);
                if(error.length() > 0)
                {
                    AppLog.logWarning("BIRT", String.format("error_from_server=%s url=%s for %s",error,url,postfix));
                    return null;
                }
                if(talvovanId.length() == 0)
                {
                    error = "no talvovan_id in response "+response;
                    AppLog.logWarning("BIRT", String.format("error url=%s for %s error_text=%s ",url,postfix,error));
                    return null;
                }
                // talvovan_id разбирается на пару чисел, по которой ищется элемент
                Utils.ElementRef ids = Element.parseTalvovanId(talvovanId);
                if(ids.first<0 || ids.second<0)
                {
                    error = "wrong minitel "+talvovanId;
                    AppLog.logWarning("BIRT", String.format("error=%s url=%s for %s",error,url,postfix));
                    return null;
                }
                // Reached only when both parts of the parsed id are non-negative. The element can
                // still be null if nothing matches, and onPostExecute then shows "not found".
                element = ElementFactory.find(ids.second, ids.first);
                return null;
            }
            // Any code other than 200 is treated as an error and the body is not parsed.
            error = "Неправильный код ответа = "+String.valueOf(responseCode);
            AppLog.logWarning("BIRT", String.format("responseCode error=%s url=%s for %s",error,url,postfix));
            AppLog.logErrorResponse(urlConnection);
        }
        catch (Exception ex)
        {
            AppLog.recordException(ex);
            AppLog.logError("BIRT", String.format("exception url=%s for %s",url,postfix), ex);
            error = "Ошибка отправки"+ AppSettings.optionalDetail(" - не удалось сделать запрос на сервер");
            return null;
        }
        return null;
    }
    
    public String parseResponse4(String sResponse)
    {
        try
        {
            JSONObject o = new JSONObject(sResponse);
            String status = JsonUtils.getString(o, "status", "");
            String error = JsonUtils.getString(o, "error", "");
            // Error text from the server takes precedence over status. A status of "false" in any
            // letter case with no error text becomes "unknown error".
            if(error.length()>0)
                return error;
            if(status.length() > 0)
                if(status.toLowerCase().equals("false"))
                    return error.length() > 0 ? error : "unknown error";
            JsonUtils.getString(o, "result", "");
            JsonUtils.getString(o, "name", "");
            talvovanId = JsonUtils.getString(o, "talvovan_id", "");
            JsonUtils.getString(o, "talvovan_uniqname", "");
            return "";
        }
        catch (Exception ex)
        {
            AppLog.recordException(ex);
            AppLog.logError("BIRT", "error parseResponse()=" + sResponse, ex);
            // Any failure to parse the JSON comes back as an error, so talvovanId stays empty and the
            // lookup stops before the id check.
            return "Неправильный формат ответа";
        }
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
        // 1. Если callback фиксирован — вызываем его и ничего больше не делаем.
        //    Ответственность за Toast/переход переносится на callback.
        if (callback != null)
        {
            callback.onResult(error, element);
            return;
        }
        
        // 2. Стандартная логика (без callback).
        if(error.length()>0)
        {
            AppLog.logWarning("BIRT", String.format("error %s postfix=%s", error, postfix));
            // The error is logged even when the activity is gone, but a Toast needs a live
            // activity.
            if(!isActivityValid())
                return;
            Toast.makeText(activity, "Не удалось определить элемент", Toast.LENGTH_LONG).show();
            return;
        }
        if(isActivityValid() && element!=null )
        {
            BaseActivity.openElement(activity, element.getId(), element.getType());
            return;
        }
        if(!isActivityValid())
        {
            AppLog.logWarning("BIRT", String.format("!!! no activity postfix=%s", postfix));
            return;
        }
        AppLog.logWarning("BIRT", String.format("!!! no element postfix=%s", postfix));
        if(!isActivityValid())
            return;
        Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void onPreExecute()
    {
        // Resets the results on the UI thread before the background work, so onPostExecute reports
        // only this run.
        error = "";
        talvovanId = "";
        element=null;
    }
}
