/*
 * Keeps one shared HTTP POST request behind a lazily created singleton so one caller can build it
 * and another can cancel it; until initHttpPost runs, getHttpPostReq returns null and
 * abortRequests does nothing.
 */
package eldaren.gr1d.util;

import org.apache.http.client.methods.HttpPost;

public class PostRequest {

    private static PostRequest instance = null;
    private HttpPost httpPost=null;


    protected PostRequest(){
    }

    public static PostRequest getInstance() {
        if (instance == null) {
            instance = new PostRequest();
        }return instance;

    }



    public void initHttpPost(String url){

        // Each call replaces the stored request, so abortRequests only reaches the most recent
        // one.
        httpPost = new HttpPost(url);

    }

    public HttpPost getHttpPostReq () {
        return httpPost;
    }

    public void abortRequests (){
        try {
            if(httpPost!=null){
                httpPost.abort();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
