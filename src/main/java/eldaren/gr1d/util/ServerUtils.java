/*
 * Talks to the game server over HTTP with Basic authentication. gridServerFunction wraps a
 * function name and its data in a JSON envelope, posts it form-encoded to one PHP endpoint and
 * returns the raw reply text. DownloadAndSaveImage fetches an image, decodes it and stores it as a
 * PNG in app-private storage. Each call builds and shuts down its own HttpClient, so calls share
 * no connection state.
 */
package eldaren.gr1d.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import net.iharder.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ServerUtils {

    private static String htusername = "XXXXXX";
    private static String htpasswd = "XXXXXXXXXXXXXXXXXXX";
    /** The game server's base URL; the system property "gr1d.server" (host[:port]) points it elsewhere. */
    public static final String SERVERURL = "http://" + System.getProperty("gr1d.server", "203.0.113.10") + "/gr1d_server/";
    private static String phpfunctionsurl = SERVERURL + "gridfunctions.php";



    /**
     * Returns null when the request throws or the body is empty or the literal text null;
     * otherwise the reply is not parsed but stored as a string under the key response.
     */
    public JSONObject gridServerFunction(String PhpFun, String PhpData){

        JSONObject gridServerOutput=null;

        HttpClient httpclient = new DefaultHttpClient();
        String url=phpfunctionsurl;

        try {

            HttpPost httppost = new HttpPost(url);

            // PhpData is inserted verbatim inside the brackets, so it must already be valid JSON
            // values: PhpFun getGrid with PhpData 1,2 yields {"Function":"getGrid","Data":[1,2]}.
            String jsonpost="{\"Function\":\""+PhpFun+"\",\"Data\":["+PhpData+"]}";

            // The whole JSON text is URL-encoded and sent as the single form field phpinput,
            // matching the form content type set below.
            StringEntity postData = new StringEntity("phpinput="+URLEncoder.encode(jsonpost, "UTF-8"));

            httppost.addHeader("content-type", "application/x-www-form-urlencoded");

            httppost.setEntity(postData);

            // The header is built by hand so the credentials go with the first request instead of
            // waiting for a challenge.
            String encoding = Base64.encodeBytes((htusername+":"+htpasswd).getBytes());

            httppost.addHeader("Authorization", "Basic "+encoding);

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            String entity_response = EntityUtils.toString(entity );
            Log.e(">Entity_Response", entity_response);

            if(entity != null){
                // A body that is empty or the four characters null counts as no result.
                if(!"null".equals(entity_response)&&entity_response!=null&&!"".equals(entity_response)){
                    gridServerOutput = new JSONObject();
                    gridServerOutput.put("response", entity_response);
                }else{
                    Log.e(">EntityResponseNULL", "null");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return gridServerOutput;
    }

    /**
     * Returns 1 once the image is saved under imgname, and 0 if the response could not be decoded
     * as a bitmap or an I/O error occurred; the saved file is re-encoded as PNG whatever the
     * source format.
     */
    public int DownloadAndSaveImage(String link, String imgname, Context context){

        int downloaded = 0;

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // These credentials are sent only when the server asks for authentication, unlike the
            // header that gridServerFunction adds up front.
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(htusername,htpasswd));
            HttpGet get = new HttpGet(link);
            HttpResponse responseGet = httpClient.execute(get);
            HttpEntity resEntityGet = responseGet.getEntity();

            InputStream is = resEntityGet.getContent();

            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();

            // Response was not a decodable image
            if (bitmap == null) {
                return downloaded;
            }

            FileOutputStream fos = context.openFileOutput(imgname, Context.MODE_PRIVATE);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.close();

            downloaded = 1;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return downloaded;
    }


}
