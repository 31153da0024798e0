/*
 * Shows a policy-acceptance screen that stores the picked country code in App, opens the privacy
 * page in WebViewActivity, and walks the user through runtime permission requests before starting
 * AppActivity. The accept button builds a non-cancelable dialog. Its accept choice asks Dexter for
 * nine call, contact, account, phone and location permissions, and on Android 10 and later asks
 * separately for background location, but only once all nine are granted. Full success marks
 * permissions granted in App and replaces the task with AppActivity. A permanent denial shows a
 * follow-up dialog whose OK re-enters showPermissionDialog, so the flow loops until the user
 * grants or gives up, while cancelling the first dialog ends the process.
 */
package com.veltavik.numarasorgulama;

import android.Manifest;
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
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.veltavik.numarasorgulama.app.App;

import java.util.List;

/**
 * The permission flow exists twice: inline in the accept button's listener and in
 * showPermissionDialog. Every retry from a permanent-denial dialog runs showPermissionDialog,
 * never the inline copy, so a change to the flow has to be made in both places.
 */
public class Policy extends AppCompatActivity {

    /**
     * Bound in onCreate from activity_policy. They are null until setContentView and the
     * findViewById calls have run.
     */
    public Button acceptButton;
    public TextView policyLinkText, secondPolicyLinkText;
    /**
     * Read once at startup and again on each country change, to push the normalized country name
     * code into App.
     */
    private CountryCodePicker countryPicker;

    /**
     * Rebuilds the same dialog that the accept button shows, so a retry starts from scratch with
     * fresh Dexter requests for every permission, including ones already granted. Its Android 10+
     * first stage differs from the inline copy in two ways: a permanent denial shows
     * arayanitanimalamasi rather than cagrigecmisiizniver, and the error toast is ayarlar rather
     * than izinlerim.
     */
    public void showPermissionDialog() {

        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(Policy.this);
        permissionDialog.setTitle(R.string.nuumarapermissions);
        // Non-cancelable, so back or a touch outside cannot dismiss it. The user has to choose
        // accept or cancel.
        permissionDialog.setCancelable(false);
        permissionDialog.setMessage(R.string.permissiondes);
        permissionDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On Android 10+ background location is requested separately after the base permissions
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // First stage: all nine foreground permissions go in one request.
                            // ACCESS_BACKGROUND_LOCATION is left out here because it is requested
                            // only after this report shows every one of the nine granted.
                            Dexter.withContext(getApplicationContext())
                                    .withPermissions(Manifest.permission.READ_CALL_LOG
                                            , Manifest.permission.WRITE_CONTACTS
                                            , Manifest.permission.READ_CONTACTS
                                            , Manifest.permission.READ_PHONE_STATE
                                            , Manifest.permission.GET_ACCOUNTS
                                            , Manifest.permission.ACCESS_FINE_LOCATION
                                            , Manifest.permission.ACCESS_COARSE_LOCATION
                                            , Manifest.permission.CALL_PHONE
                                            , Manifest.permission.PROCESS_OUTGOING_CALLS
                                    ).withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                    // This check and the permanent-denial check below are
                                    // independent. A fully granted report fires only this one, and
                                    // a report with a permanent denial fires only the other.
                                    // Ordinary denials with no permanent one fire neither, so the
                                    // policy screen stays up and the accept button can start the
                                    // flow again.
                                    if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                        // The long toast is shown just before the
                                        // background-location request starts, so it appears
                                        // alongside that second prompt.
                                        Toast.makeText(getApplicationContext(), R.string.herzamanizin, Toast.LENGTH_LONG).show();
                                        // Second stage, reached only when all nine first-stage
                                        // permissions are granted. It is a separate
                                        // single-permission request, and its report alone decides
                                        // whether AppActivity starts. onSameThread makes Dexter
                                        // deliver the callbacks on the calling thread, which here
                                        // is the main thread where the dialogs and activity calls
                                        // below must run.
                                        Dexter.withContext(getApplicationContext()).withPermissions(
                                                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                                .withListener(new MultiplePermissionsListener() {
                                                    @Override
                                                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReportLoc) {
                                                        // Success needs the background permission as well.
                                                        // If it is refused without being permanently denied,
                                                        // neither branch below runs and the user stays on
                                                        // the policy screen.
                                                        if (multiplePermissionsReportLoc.areAllPermissionsGranted()) {
                                                            // The granted state goes into App before
                                                            // startActivity, so it is already recorded when
                                                            // AppActivity is created.
                                                            App.getInstance().setPermissionsGranted();
                                                            Intent intent = new Intent(getApplicationContext(), AppActivity.class);
                                                            // NEW_TASK with CLEAR_TASK clears the existing task,
                                                            // so pressing back in AppActivity cannot return to
                                                            // this policy screen.
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            startActivity(intent);
                                                            // Called right after startActivity so the fade
                                                            // animations apply to this transition. finish then
                                                            // removes the activity.
                                                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                                            finish();
                                                        }
                                                        // A permanent denial of background location gets
                                                        // message cagrigecmisiizniver, which differs from
                                                        // the first-stage message used in this method.
                                                        if (multiplePermissionsReportLoc.isAnyPermissionPermanentlyDenied()) {
                                                            AlertDialog.Builder fixBuilder = new AlertDialog.Builder(Policy.this);
                                                            // Non-cancelable, like the first dialog, so the user
                                                            // must choose between retrying and leaving.
                                                            fixBuilder.setCancelable(false);
                                                            fixBuilder.setMessage(R.string.cagrigecmisiizniver);
                                                            fixBuilder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Restarts the whole flow from the first dialog, not
                                                                    // just the background-location request.
                                                                    showPermissionDialog();
                                                                }
                                                            });
                                                            fixBuilder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Closes only this activity. Unlike cancelling the
                                                                    // first dialog, the process keeps running.
                                                                    finish();
                                                                }
                                                            });
                                                            fixBuilder.show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                                        // Skips any custom rationale and goes straight to
                                                        // the system prompt. Without a continue or cancel
                                                        // call on the token, the request would stay pending.
                                                        permissionToken.continuePermissionRequest();
                                                    }
                                                }).withErrorListener(new PermissionRequestErrorListener() {
                                            @Override
                                            public void onError(DexterError dexterError) {
                                                // Dexter errors in the background-location request
                                                // only produce this short toast. The user stays on
                                                // the policy screen.
                                                Toast.makeText(getApplicationContext(), R.string.izinlerim, Toast.LENGTH_SHORT).show();
                                            }
                                        }).onSameThread().check();
                                    }
                                    // Permanent denial in the first stage. In this method the
                                    // message is arayanitanimalamasi, while the accept-button copy
                                    // in onCreate uses cagrigecmisiizniver for the same case.
                                    if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                                        AlertDialog.Builder fixBuilder = new AlertDialog.Builder(Policy.this);
                                        // Non-cancelable, so back cannot dismiss it and the user
                                        // must choose retry or leave.
                                        fixBuilder.setCancelable(false);
                                        fixBuilder.setMessage(R.string.arayanitanimalamasi);
                                        fixBuilder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK reruns showPermissionDialog, which shows the
                                                // first dialog again and repeats both stages.
                                                showPermissionDialog();
                                            }
                                        });
                                        fixBuilder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancel finishes this activity without ending the
                                                // process, unlike the first dialog's cancel.
                                                finish();
                                            }
                                        });
                                        fixBuilder.show();
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                    // Proceeds to the system prompt with no rationale UI, so the
                                    // request does not stall waiting on the token.
                                    permissionToken.continuePermissionRequest();
                                }

                            }).withErrorListener(new PermissionRequestErrorListener() {
                                @Override
                                public void onError(DexterError dexterError) {
                                    // This first-stage error toast uses R.string.ayarlar. The
                                    // other error listeners in this class use R.string.izinlerim.
                                    Toast.makeText(getApplicationContext(), R.string.ayarlar, Toast.LENGTH_SHORT).show();
                                }
                            }).onSameThread().check();

                        } else {
                            // Before Android 10, location has no separate background permission,
                            // so this single nine-permission request decides the outcome. A full
                            // grant goes straight to AppActivity with no intermediate toast.
                            Dexter.withContext(getApplicationContext())
                                    .withPermissions(Manifest.permission.READ_CALL_LOG
                                            , Manifest.permission.WRITE_CONTACTS
                                            , Manifest.permission.READ_CONTACTS
                                            , Manifest.permission.READ_PHONE_STATE
                                            , Manifest.permission.GET_ACCOUNTS
                                            , Manifest.permission.ACCESS_FINE_LOCATION
                                            , Manifest.permission.ACCESS_COARSE_LOCATION
                                            , Manifest.permission.CALL_PHONE
                                            , Manifest.permission.PROCESS_OUTGOING_CALLS
                                    ).withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                    // Same success handling as the Android 10+ second stage, but
                                    // here it is reached directly from the first report.
                                    if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                        App.getInstance().setPermissionsGranted();
                                        Intent intent = new Intent(getApplicationContext(), AppActivity.class);
                                        // Clears the task, so AppActivity becomes its root and
                                        // back does not reopen the policy screen.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                        finish();
                                    }
                                    // Independent of the grant check above. It only fires when at
                                    // least one of the nine permissions is permanently denied.
                                    if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                                        AlertDialog.Builder fixBuilder = new AlertDialog.Builder(Policy.this);
                                        fixBuilder.setCancelable(false);
                                        // Uses arayanitanimalamasi, the same first-stage message
                                        // as the Android 10+ branch of this method.
                                        fixBuilder.setMessage(R.string.arayanitanimalamasi);
                                        fixBuilder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Retrying rebuilds the first dialog and re-requests
                                                // all nine permissions.
                                                showPermissionDialog();
                                            }
                                        });
                                        fixBuilder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only this activity finishes, and the process stays
                                                // alive.
                                                finish();
                                            }
                                        });
                                        fixBuilder.show();
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                    // Continues straight to the system prompt with no custom
                                    // rationale.
                                    permissionToken.continuePermissionRequest();
                                }

                            }).withErrorListener(new PermissionRequestErrorListener() {
                                @Override
                                public void onError(DexterError dexterError) {
                                    // On error a short toast appears and the screen stays as it
                                    // is.
                                    Toast.makeText(getApplicationContext(), R.string.izinlerim, Toast.LENGTH_SHORT).show();
                                }
                            }).onSameThread().check();
                        }
                    }
                }
        );

        // Declining the permission dialog does not just close the screen. It ends the app process
        // entirely.
        permissionDialog.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                // The process is killed by its own pid. The System.exit(1) that follows only runs
                // if the kill has not yet stopped this thread.
                Process.killProcess(Process.myPid());
                System.exit(1);
            }
        });


        // show returns at once. Everything after this point happens in the button callbacks.
        permissionDialog.show();
    }

    /**
     * Binds the views, stores the picker's initial country code in App, and wires the two policy
     * links and the accept button. No permission request starts until the button is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        acceptButton = findViewById(R.id.acceptandupload);
        policyLinkText = findViewById(R.id.status);
        secondPolicyLinkText = findViewById(R.id.status2);


        countryPicker = findViewById(R.id.phoneccp);
        // The listener fires only when the selection changes. The startup value is stored
        // separately below.
        countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Strips newlines and maps the Turkish capitals İ, Ş, Ü, Ğ and Ç to ASCII letters.
                // For example, "İT" becomes "IT" and "ÇN" becomes "CN", while a plain code such as
                // "DE" passes through unchanged.
                String code = countryPicker.getSelectedCountryNameCode().replace("\n", "")
                        .replace("İ", "I")
                        .replace("Ş", "S")
                        .replace("Ü", "U")
                        .replace("Ğ", "G")
                        .replace("Ç", "C");
                App.getInstance().setCountryNameCode(code);
            }
        });
        // Same normalization as the listener. It runs once at startup so App holds a code even if
        // the user never touches the picker.
        String code = countryPicker.getSelectedCountryNameCode().replace("\n", "")
                .replace("İ", "I")
                .replace("Ş", "S")
                .replace("Ü", "U")
                .replace("Ğ", "G")
                .replace("Ç", "C");
        App.getInstance().setCountryNameCode(code);

        // Opens the privacy page inside WebViewActivity through the url and title extras. The
        // second link below opens the same url with the same title.
        policyLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
                String url = "https://app-policy.example/privacy.html";
                i.putExtra("url", url);
                // getText returns a CharSequence, so the title extra is stored as a CharSequence
                // rather than a String.
                i.putExtra("title", getText(R.string.settings_terms));
                startActivity(i);
            }
        });

        // Identical to the first link listener: same target activity, url and title.
        secondPolicyLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
                String url = "https://app-policy.example/privacy.html";
                i.putExtra("url", url);
                i.putExtra("title", getText(R.string.settings_terms));
                startActivity(i);
            }
        });

        // Builds the permission dialog inline instead of calling showPermissionDialog. Its retry
        // buttons call showPermissionDialog, so only the first pass runs this copy.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder permissionDialog = new AlertDialog.Builder(Policy.this);
                permissionDialog.setTitle(R.string.nuumarapermissions);
                // Non-cancelable, so the user must accept or cancel.
                permissionDialog.setCancelable(false);
                permissionDialog.setMessage(R.string.permissiondes);
                permissionDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Android 10 and later split the request in two: foreground
                                // permissions first, then background location.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // First stage: nine foreground permissions in one request.
                                    // Background location is asked for only after all nine are
                                    // granted.
                                    Dexter.withContext(getApplicationContext())
                                            .withPermissions(Manifest.permission.READ_CALL_LOG
                                                    , Manifest.permission.WRITE_CONTACTS
                                                    , Manifest.permission.READ_CONTACTS
                                                    , Manifest.permission.READ_PHONE_STATE
                                                    , Manifest.permission.GET_ACCOUNTS
                                                    , Manifest.permission.ACCESS_FINE_LOCATION
                                                    , Manifest.permission.ACCESS_COARSE_LOCATION
                                                    , Manifest.permission.CALL_PHONE
                                                    , Manifest.permission.PROCESS_OUTGOING_CALLS
                                            ).withListener(new MultiplePermissionsListener() {
                                        @Override
                                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                            // Runs only on a full grant of the nine. Ordinary
                                            // denials with no permanent one fall through both
                                            // branches and leave the screen as it is.
                                            if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                                // The long toast is shown just before the
                                                // background-location request starts.
                                                Toast.makeText(getApplicationContext(), R.string.herzamanizin, Toast.LENGTH_LONG).show();
                                                // Second stage: a request for background location
                                                // alone. Its report alone decides whether
                                                // AppActivity starts.
                                                Dexter.withContext(getApplicationContext()).withPermissions(
                                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                                        .withListener(new MultiplePermissionsListener() {
                                                            @Override
                                                            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReportLoc) {
                                                                // Success requires the background permission too.
                                                                // App is updated before AppActivity starts.
                                                                if (multiplePermissionsReportLoc.areAllPermissionsGranted()) {
                                                                    App.getInstance().setPermissionsGranted();
                                                                    Intent intent = new Intent(getApplicationContext(), AppActivity.class);
                                                                    // Clears the task, so back from AppActivity does not
                                                                    // return here.
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                    startActivity(intent);
                                                                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                                                    finish();
                                                                }
                                                                // Permanent denial of background location shows
                                                                // cagrigecmisiizniver, the same message as the
                                                                // first-stage case below.
                                                                if (multiplePermissionsReportLoc.isAnyPermissionPermanentlyDenied()) {
                                                                    AlertDialog.Builder fixBuilder = new AlertDialog.Builder(Policy.this);
                                                                    fixBuilder.setCancelable(false);
                                                                    fixBuilder.setMessage(R.string.cagrigecmisiizniver);
                                                                    fixBuilder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            // Retries through showPermissionDialog, so the
                                                                            // second attempt uses that method's messages and
                                                                            // toasts.
                                                                            showPermissionDialog();
                                                                        }
                                                                    });
                                                                    fixBuilder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            // Closes this activity only, and the process keeps
                                                                            // running.
                                                                            finish();
                                                                        }
                                                                    });
                                                                    fixBuilder.show();
                                                                }
                                                            }

                                                            @Override
                                                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                                                // Continues directly to the system prompt with no
                                                                // custom rationale.
                                                                permissionToken.continuePermissionRequest();
                                                            }
                                                        }).withErrorListener(new PermissionRequestErrorListener() {
                                                    @Override
                                                    public void onError(DexterError dexterError) {
                                                        // Background-request errors show a short toast and
                                                        // leave the screen in place.
                                                        Toast.makeText(getApplicationContext(), R.string.izinlerim, Toast.LENGTH_SHORT).show();
                                                    }
                                                }).onSameThread().check();
                                            }
                                            // Permanent denial in the first stage. This copy shows
                                            // cagrigecmisiizniver, while showPermissionDialog
                                            // shows arayanitanimalamasi for the same case.
                                            if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                                                AlertDialog.Builder fixBuilder = new AlertDialog.Builder(Policy.this);
                                                fixBuilder.setCancelable(false);
                                                fixBuilder.setMessage(R.string.cagrigecmisiizniver);
                                                fixBuilder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // OK moves the flow into showPermissionDialog for
                                                        // every later attempt.
                                                        showPermissionDialog();
                                                    }
                                                });
                                                fixBuilder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Cancel finishes the activity without killing the
                                                        // process.
                                                        finish();
                                                    }
                                                });
                                                fixBuilder.show();
                                            }
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                            // Lets the request continue to the system prompt
                                            // without a rationale.
                                            permissionToken.continuePermissionRequest();
                                        }

                                    }).withErrorListener(new PermissionRequestErrorListener() {
                                        @Override
                                        public void onError(DexterError dexterError) {
                                            // In this copy the first-stage error toast is
                                            // izinlerim, whereas showPermissionDialog uses
                                            // ayarlar.
                                            Toast.makeText(getApplicationContext(), R.string.izinlerim, Toast.LENGTH_SHORT).show();
                                        }
                                    }).onSameThread().check();

                                } else {
                                    // Pre-Android 10 path: one nine-permission request decides the
                                    // outcome, with no background stage.
                                    Dexter.withContext(getApplicationContext())
                                            .withPermissions(Manifest.permission.READ_CALL_LOG
                                                    , Manifest.permission.WRITE_CONTACTS
                                                    , Manifest.permission.READ_CONTACTS
                                                    , Manifest.permission.READ_PHONE_STATE
                                                    , Manifest.permission.GET_ACCOUNTS
                                                    , Manifest.permission.ACCESS_FINE_LOCATION
                                                    , Manifest.permission.ACCESS_COARSE_LOCATION
                                                    , Manifest.permission.CALL_PHONE
                                                    , Manifest.permission.PROCESS_OUTGOING_CALLS
                                            ).withListener(new MultiplePermissionsListener() {
                                        @Override
                                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                            // A full grant marks App and goes straight to
                                            // AppActivity, clearing the task.
                                            if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                                App.getInstance().setPermissionsGranted();
                                                Intent intent = new Intent(getApplicationContext(), AppActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                                finish();
                                            }
                                            // Fires only when some permission is permanently
                                            // denied, and shows cagrigecmisiizniver.
                                            if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                                                AlertDialog.Builder fixBuilder = new AlertDialog.Builder(Policy.this);
                                                fixBuilder.setCancelable(false);
                                                fixBuilder.setMessage(R.string.cagrigecmisiizniver);
                                                fixBuilder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Retry reruns the flow through
                                                        // showPermissionDialog.
                                                        showPermissionDialog();
                                                    }
                                                });
                                                fixBuilder.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Cancel closes this activity only.
                                                        finish();
                                                    }
                                                });
                                                fixBuilder.show();
                                            }
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                            // Proceeds to the system prompt without a rationale.
                                            permissionToken.continuePermissionRequest();
                                        }

                                    }).withErrorListener(new PermissionRequestErrorListener() {
                                        @Override
                                        public void onError(DexterError dexterError) {
                                            // Errors produce a short toast, and the flow stops
                                            // until the user acts again.
                                            Toast.makeText(getApplicationContext(), R.string.izinlerim, Toast.LENGTH_SHORT).show();
                                        }
                                    }).onSameThread().check();

                                }


                            }
                        }
                );

                // As in showPermissionDialog, declining ends the whole process rather than just
                // this screen.
                permissionDialog.setNegativeButton(R.string.iptalet, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        // The kill targets this process's own pid. System.exit(1) only runs if
                        // execution continues after it.
                        Process.killProcess(Process.myPid());
                        System.exit(1);
                    }
                });

                // The dialog appears each time the button is pressed. Nothing stops two presses
                // from stacking two dialogs.
                permissionDialog.show();

            }
        });
    }
}
