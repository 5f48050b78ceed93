// Stand-in for the push registration of Google Play services (Firebase Cloud Messaging's instance
// id service, which asks Google's servers for this install's push token). Firebase finds it
// through the manifest's ComponentDiscoveryService as the FirebaseInstanceIdInternal component,
// which FirebaseMessaging.getToken() asks for the token. The token is made once per install and
// kept in the preferences file "standin_push" until deleted; token listeners hear each new one.
package standin.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushTokenRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                .add(Dependency.required(Context.class))
                .factory(container -> new Registration(container.get(Context.class)))
                .build());
    }

    static final class Registration implements FirebaseInstanceIdInternal {
        private final SharedPreferences prefs;
        private final List<NewTokenListener> listeners = new CopyOnWriteArrayList<>();

        Registration(Context context) {
            prefs = context.getSharedPreferences("standin_push", Context.MODE_PRIVATE);
        }

        @Override
        public synchronized String getId() {
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).commit();
            }
            return id;
        }

        @Override
        public String getToken() {
            String token;
            synchronized (this) {
                token = prefs.getString("token", null);
                if (token != null)
                    return token;
                token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            for (NewTokenListener listener : listeners)
                listener.onNewToken(token);
            return token;
        }

        @Override
        public Task<String> getTokenTask() {
            return Tasks.forResult(getToken());
        }

        @Override
        public synchronized void deleteToken(String senderId, String scope) {
            prefs.edit().remove("token").commit();
        }

        @Override
        public void addNewTokenListener(NewTokenListener listener) {
            listeners.add(listener);
        }
    }
}
