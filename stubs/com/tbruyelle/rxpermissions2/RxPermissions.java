// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions, not on Maven Central): no
// system dialog; each request is answered with the permission's current state (tests grant with
// Robolectric's ShadowApplication.grantPermissions) and the activity's rationale flag.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Observable;

public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Permission> requestEach(String... permissions) {
        return Observable.fromArray(permissions).map(this::answer);
    }

    /** One answer for all: granted if all are, rationale if any asks for it. */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.fromArray(permissions).map(this::answer).toList().map(answers -> {
            StringBuilder names = new StringBuilder();
            boolean granted = true;
            boolean rationale = false;
            for (Permission answer : answers) {
                names.append(names.length() == 0 ? "" : ", ").append(answer.name);
                granted &= answer.granted;
                rationale |= answer.shouldShowRequestPermissionRationale;
            }
            return new Permission(names.toString(), granted, rationale);
        }).toObservable();
    }

    private Permission answer(String permission) {
        return new Permission(permission, isGranted(permission),
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission));
    }
}
