/*
 * When the push token is refreshed, stores it as a pushItem with id 0 through pushItemDAO and
 * copies it into CloudParameter.imeicld for other code to use.
 */
package src.filter.iwater;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Firebase instance id service, stores the refreshed token
 *
 */
public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    Context context=this;
    public pushItemDAO mpushItemDAO;
    public pushItem mpushItem;

    @Override
    public void onTokenRefresh() {
        //Get updated InstanceID token
        String refreshedToken= FirebaseInstanceId.getInstance().getToken();
        Log.e("ed","refresh token:"+refreshedToken);
        // A DAO is constructed before the static insert below is called; the instance is kept only
        // in this field.
        mpushItemDAO = new pushItemDAO(context);
        mpushItem = new pushItem(0L, refreshedToken);
        pushItemDAO.insert(mpushItem);
        Log.e("ed","mpushItem.getToken insert="+mpushItem.getToken());
        CloudParameter.imeicld=mpushItem.getToken();
    }
}
