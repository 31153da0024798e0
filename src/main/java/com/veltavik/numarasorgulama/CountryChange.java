/*
 * Lets the user pick a country, then asks for a fixed set of runtime permissions before moving on
 * to AppActivity. onCreate binds the views, restores the saved country code from the App
 * singleton, and writes the picker's current code back to App at start and on every change. The
 * accept button and showPermissionDialog each show a non-cancelable dialog whose accept path runs
 * a Dexter multi-permission check. A full grant launches AppActivity in a new task and finishes
 * this screen. A permanent denial offers a retry that reopens showPermissionDialog, and the
 * decline button ends the whole process.
 */
package com.veltavik.numarasorgulama;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hbb20.CountryCodePicker;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterBuilder;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.veltavik.numarasorgulama.app.App;

import java.util.List;

public class CountryChange extends AppCompatActivity {
    /**
     * These four views are bound in onCreate and stay null until then; only the button and the two
     * status texts get click handlers.
     */
    public Button acceptButton;
    public TextView statusView;
    public TextView statusView2;
    public TextView infoTextView;
    /**
     * The selection in this picker is mirrored into App as a name code, both at creation and on
     * each change.
     */
    private CountryCodePicker countryPicker;

    /**
     * Shows the same consent dialog as the accept button. This is the retry path after a permanent
     * denial, so its own result dialog can bring the user back here any number of times.
     */
    public void showPermissionDialog() {
        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this);
        permissionDialog.setTitle(R.string.nuumarapermissions);
        // Because the dialog is not cancelable, Back and outside taps do nothing, and the user
        // must choose accept or decline.
        permissionDialog.setCancelable(false);
        permissionDialog.setMessage(R.string.permissiondes);
        permissionDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                DexterBuilder builder;
                PermissionRequestErrorListener errorListener;

                // From Android 10 (API 29, Q) background location is a separate permission, so it
                // is requested only there. Older systems get the same list without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder = Dexter.withContext(CountryChange.this.getApplicationContext())
                            .withPermissions("android.permission.READ_CALL_LOG", "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.WRITE_CONTACTS", "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CALL_PHONE", "android.permission.PROCESS_OUTGOING_CALLS")
                            .withListener(new MultiplePermissionsListener() {
                                // Resumes the request without showing any explanation, so the
                                // system prompt appears again for permissions that would want a
                                // rationale.
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                    permissionToken.continuePermissionRequest();
                                }

                                // Runs once the user has answered every prompt. The two checks are
                                // independent: a full grant moves on, and any permanent denial
                                // shows a dialog. A plain denial with nothing permanent does
                                // nothing, which leaves the user on this screen to tap accept
                                // again.
                                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                    if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                        // The grant is recorded in the App singleton before the
                                        // screen switch, so it is set by the time AppActivity
                                        // starts.
                                        App.getInstance().setPermissionsGranted();
                                        Intent intent = new Intent(CountryChange.this.getApplicationContext(), AppActivity.class);
                                        // AppActivity becomes the root of a fresh task, so Back
                                        // cannot return to this screen.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        CountryChange.this.startActivity(intent);
                                        // Must come right after startActivity so that the fade
                                        // pair replaces the default transition.
                                        CountryChange.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                        CountryChange.this.finish();
                                    }
                                    // Once a permission is permanently denied the system no longer
                                    // prompts for it. This dialog therefore only offers to restart
                                    // the flow or to close the screen.
                                    if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(CountryChange.this);
                                        builder.setCancelable(false);
                                        builder.setMessage(R.string.arayanitanimalamasi);
                                        builder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Restarts the consent flow from the first dialog.
                                                CountryChange.this.showPermissionDialog();
                                            }
                                        });
                                        builder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Closes only this activity, unlike the decline
                                                // button of the first dialog, which ends the whole
                                                // process.
                                                CountryChange.this.finish();
                                            }
                                        });
                                        builder.show();
                                    }
                                }

                            });
                    // Called when Dexter itself fails to run the request. The user sees only a
                    // short toast and stays on this screen.
                    errorListener = new PermissionRequestErrorListener() {
                        @Override
                        public void onError(DexterError dexterError) {
                            Toast.makeText(CountryChange.this.getApplicationContext(), R.string.ayarlar, Toast.LENGTH_SHORT).show();
                        }
                    };
                } else {
                    // On systems before Q the list is the same minus background location, which
                    // those systems do not define.
                    builder = Dexter.withContext(CountryChange.this.getApplicationContext())
                            .withPermissions("android.permission.READ_CALL_LOG", "android.permission.WRITE_CONTACTS", "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CALL_PHONE", "android.permission.PROCESS_OUTGOING_CALLS")
                            .withListener(new MultiplePermissionsListener() {
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                    permissionToken.continuePermissionRequest();
                                }

                                // Handles results the same way as the Q branch; only the requested
                                // list differs.
                                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                    if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                        App.getInstance().setPermissionsGranted();
                                        Intent intent = new Intent(CountryChange.this.getApplicationContext(), AppActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        CountryChange.this.startActivity(intent);
                                        CountryChange.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                        CountryChange.this.finish();
                                    }
                                    if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(CountryChange.this);
                                        builder.setCancelable(false);
                                        builder.setMessage(R.string.arayanitanimalamasi);
                                        builder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                CountryChange.this.showPermissionDialog();
                                            }
                                        });
                                        builder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                CountryChange.this.finish();
                                            }
                                        });
                                        builder.show();
                                    }
                                }

                            });
                    // Same role as the Q branch's error listener, but its toast uses a different
                    // string resource.
                    errorListener = new PermissionRequestErrorListener() {
                        @Override
                        public void onError(DexterError error) {
                            Toast.makeText(CountryChange.this.getApplicationContext(), R.string.izinlerim, Toast.LENGTH_SHORT).show();
                        }
                    };
                }
                // Both branches assign builder and errorListener, so one chain serves both.
                // onSameThread delivers the callbacks on the thread that called check, here the UI
                // thread of the click, which the dialogs and startActivity inside them need.
                builder.withErrorListener(errorListener).onSameThread().check();
            }
        });
        // Declining ends the app rather than just this screen: the dialog is dismissed, the
        // process is killed, and a VM exit with status 1 is requested.
        permissionDialog.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Process.killProcess(Process.myPid());
                System.exit(1);
            }
        });
        permissionDialog.show();
    }

    /**
     * Binds the views, syncs the country code with App and installs the click handlers. All
     * permission work waits until the user taps the accept button.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        this.acceptButton = findViewById(R.id.acceptandupload);
        this.statusView = findViewById(R.id.status);
        this.statusView2 = findViewById(R.id.status2);
        this.infoTextView = findViewById(R.id.textView12);
        this.countryPicker = findViewById(R.id.phoneccp);
        // A stored code preselects the picker. When none is saved, the picker keeps its own
        // default.
        if (App.getInstance().getCountryNameCode() != null) this.countryPicker.setCountryForNameCode(App.getInstance().getCountryNameCode());
        this.countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            public void onCountrySelected() {
                // Drops newlines and maps the Turkish capitals İ, Ş, Ü, Ğ and Ç to plain ASCII
                // letters. For example, a value "Çİ\n" would be stored as "CI".
                String code = CountryChange.this.countryPicker.getSelectedCountryNameCode().replace("\n", "").replace("İ", "I").replace("Ş", "S").replace("Ü", "U").replace("Ğ", "G").replace("Ç", "C");
                App.getInstance().setCountryNameCode(code);
            }
        });
        // Applies the same normalization once at start, so App holds a code even if the user never
        // touches the picker. After the restore above, this writes back either the restored code
        // or the picker's default.
        String code = this.countryPicker.getSelectedCountryNameCode().replace("\n", "").replace("İ", "I").replace("Ş", "S").replace("Ü", "U").replace("Ğ", "G").replace("Ç", "C");
        App.getInstance().setCountryNameCode(code);
        // Both status texts open WebViewActivity with a page address in the "url" extra and the
        // terms string as "title". The two addresses differ only by a trailing slash.
        this.statusView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CountryChange.this.getApplicationContext(), WebViewActivity.class);
                intent.putExtra("url", "https://policy.example/privacy.html");
                intent.putExtra("title", CountryChange.this.getText(R.string.settings_terms));
                CountryChange.this.startActivity(intent);
            }
        });
        this.statusView2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CountryChange.this.getApplicationContext(), WebViewActivity.class);
                intent.putExtra("url", "https://policy.example/privacy.html/");
                intent.putExtra("title", CountryChange.this.getText(R.string.settings_terms));
                CountryChange.this.startActivity(intent);
            }
        });
        // Shows the consent dialog, whose body repeats showPermissionDialog with two differences.
        // A permanent denial shows a different message resource, and the Q branch's error toast
        // uses a different string. Any change to one copy has to be mirrored in the other.
        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CountryChange.this);
                builder.setTitle(R.string.nuumarapermissions);
                builder.setCancelable(false);
                builder.setMessage(R.string.permissiondes);
                builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        DexterBuilder builder;
                        PermissionRequestErrorListener errorListener;

                        // Uses the same API 29 split as showPermissionDialog, where background
                        // location is added only from Q onward.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            builder = Dexter.withContext(CountryChange.this.getApplicationContext())
                                    .withPermissions("android.permission.READ_CALL_LOG", "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.WRITE_CONTACTS", "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CALL_PHONE", "android.permission.PROCESS_OUTGOING_CALLS")
                                    .withListener(new MultiplePermissionsListener() {
                                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                            permissionToken.continuePermissionRequest();
                                        }

                                        // A grant moves to AppActivity in a fresh task, and a
                                        // permanent denial offers a retry or closes the screen.
                                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                            if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                                App.getInstance().setPermissionsGranted();
                                                Intent intent = new Intent(CountryChange.this.getApplicationContext(), AppActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                CountryChange.this.startActivity(intent);
                                                CountryChange.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                                CountryChange.this.finish();
                                            }
                                            if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(CountryChange.this);
                                                builder.setCancelable(false);
                                                builder.setMessage(R.string.cagrigecmisiizniver);
                                                builder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // The retry goes through showPermissionDialog, so
                                                        // any later permanent denial shows that method's
                                                        // message rather than this one.
                                                        CountryChange.this.showPermissionDialog();
                                                    }
                                                });
                                                builder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        CountryChange.this.finish();
                                                    }
                                                });
                                                builder.show();
                                            }
                                        }

                                    });
                            errorListener = new PermissionRequestErrorListener() {
                                @Override
                                public void onError(DexterError dexterError) {
                                    Toast.makeText(CountryChange.this.getApplicationContext(), R.string.izinlerim, Toast.LENGTH_SHORT).show();
                                }
                            };
                        } else {
                            builder = Dexter.withContext(CountryChange.this.getApplicationContext())
                                    .withPermissions("android.permission.READ_CALL_LOG", "android.permission.WRITE_CONTACTS", "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CALL_PHONE", "android.permission.PROCESS_OUTGOING_CALLS")
                                    .withListener(new MultiplePermissionsListener() {
                                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                            permissionToken.continuePermissionRequest();
                                        }

                                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                            if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                                App.getInstance().setPermissionsGranted();
                                                Intent intent = new Intent(CountryChange.this.getApplicationContext(), AppActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                CountryChange.this.startActivity(intent);
                                                CountryChange.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                                CountryChange.this.finish();
                                            }
                                            if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(CountryChange.this);
                                                builder.setCancelable(false);
                                                builder.setMessage(R.string.cagrigecmisiizniver);
                                                builder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        CountryChange.this.showPermissionDialog();
                                                    }
                                                });
                                                builder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        CountryChange.this.finish();
                                                    }
                                                });
                                                builder.show();
                                            }
                                        }

                                    });
                            errorListener = new PermissionRequestErrorListener() {
                                @Override
                                public void onError(DexterError error) {
                                    Toast.makeText(CountryChange.this.getApplicationContext(), R.string.izinlerim, Toast.LENGTH_SHORT).show();
                                }
                            };
                        }
                        // Starts the request; results arrive in whichever listener the SDK check
                        // chose above.
                        builder.withErrorListener(errorListener).onSameThread().check();
                    }
                });
                // Works like the first dialog's decline button and ends the whole process, not
                // only this screen.
                builder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Process.killProcess(Process.myPid());
                        System.exit(1);
                    }
                });
                builder.show();
            }
        });
    }
}
