// Stand-in for the in-app billing service (which cannot be had here): its interface, and behind
// a_2.a a service that answers unpaid: billing is supported, nothing is owned, nothing can be
// bought or consumed. A binder that is itself an a (a test's own service) answers for itself.
package com.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface a {
    int a(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class a_2 extends Binder implements a {
        public static a a(IBinder service) {
            // Any other binder is never used: a new local a_2 answers instead, where an AIDL stub
            // would wrap the binder in a proxy that forwards each call to it.
            return service instanceof a ? (a) service : new a_2();
        }

        public int a(int apiVersion, String packageName, String type) {
            return 0;
        }

        public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = new Bundle();
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return owned;
        }

        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 4);
            return answer;
        }

        public int b(int apiVersion, String packageName, String purchaseToken) {
            return 8;
        }
    }
}
