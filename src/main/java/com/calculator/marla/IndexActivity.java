/*
 * Runs a single screen that multiplies two numbers into an area, divides that area by a ratio
 * picked from a radio group, and can multiply the result by a price. All three numbers come from
 * an on-screen keypad, not the soft keyboard. onCreate calls setUp, which wires the toolbar,
 * views, keypad and unit selector. Each keypad press edits whichever field the focus flags point
 * at and then calls recalculate, so the flags and conversionRatio are the state the listeners
 * share. On a connected start, a launch counter in default shared preferences can show a rating
 * prompt. An AsyncTask may also fetch up to three title and link pairs that the exit dialog later
 * shows as buttons.
 */
package com.calculator.marla;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calculator.marla.utils.Network;
import com.calculator.marla.utils.Tools;
import com.calculator.marla.utils.ViewAnimation;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import marla.calculator.R;

import org.json.JSONObject;

public class IndexActivity extends AppCompatActivity {

    /**
     * Set by setupToolbar and passed to the drawer toggle in bindViews, so setupToolbar has to run
     * before bindViews, as setUp does.
     */
    private Toolbar toolbar;
    private ActionBar actionBar;

    /**
     * Input fields that recalculate reads as the two factors of the area and the price; they are
     * typed as TextView but cast to EditText wherever the cursor is moved.
     */
    private TextView valueTxt;
    private TextView value2Txt;
    private TextView value3Txt;
    /**
     * Output views: convertedTxt shows the area, convertedTxt3 the area divided by
     * conversionRatio, and convertedTxt2 the total price.
     */
    private TextView convertedTxt;
    private TextView convertedTxt3;
    private TextView convertedTxt2;

    /**
     * Once any field has taken focus, exactly one flag is true, because each focus listener clears
     * the other two; before that the first field is the keypad target.
     */
    private boolean firstFieldFocused = true;
    private boolean secondFieldFocused = false;
    private boolean thirdFieldFocused = false;

    /**
     * Divisor applied to the area; it starts at the same 272.25 the unit listener uses for any
     * choice other than the two named radio buttons.
     */
    private Double conversionRatio = 272.25;
    /**
     * Time of the back press that showed the exit toast; with a real clock, the starting 0 always
     * lies more than 2000 ms in the past.
     */
    private long lastBackPressTime = 0;

    /**
     * Toolbar setup comes before bindViews because the drawer toggle there needs the toolbar; the
     * keypad and unit listeners only call recalculate after bindViews has filled the view fields.
     */
    private void setUp() {
        setupToolbar();
        bindViews();
        setupKeypad();
        showContentAfterLoading();

        // Unit radio group selection
        RadioGroup unitGroup = findViewById(R.id.unit);
        // Maps the checked button to a ratio and recalculates at once, so the shown results follow
        // the new unit without another key press.
        unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_m) {
                    conversionRatio = 225.0;
                } else if (checkedId == R.id.radio_male) {
                    conversionRatio = 250.0;
                } else {
                    conversionRatio = 272.25;
                }
                recalculate();
            }
        });

        // Both the launch counter and the link fetch run only when Tools reports a connection, so
        // offline starts neither count toward the rating prompt nor refresh the stored links.
        if (Tools.isConnected(this)) {
            recordConnection();
            checkAndFetchLinks();
        }
    }

    /**
     * Fills the view fields, stops the soft keyboard so the keypad is the only input, tracks which
     * field has focus, and wires the navigation drawer.
     */
    private void bindViews() {
        valueTxt = findViewById(R.id.valTxt);
        value2Txt = findViewById(R.id.val2Txt);
        value3Txt = findViewById(R.id.val3Txt);
        convertedTxt = findViewById(R.id.txt_converted);
        convertedTxt2 = findViewById(R.id.txt_converted2);
        convertedTxt3 = findViewById(R.id.txt_converted3);

        // Disable soft keyboard for all fields
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            valueTxt.setShowSoftInputOnFocus(false);
            value2Txt.setShowSoftInputOnFocus(false);
            value3Txt.setShowSoftInputOnFocus(false);
        } else {
            // On releases before Lollipop the same method is looked up by reflection; any
            // exception is swallowed, so the soft keyboard may still appear there.
            try {
                final Method method = EditText.class.getMethod(
                        "setShowSoftInputOnFocus", Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(valueTxt, false);
                method.invoke(value2Txt, false);
                method.invoke(value3Txt, false);
            } catch (final Exception e) {
                // Fallback: do nothing
            }
        }

        //  Focus state bindings
        valueTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus changes the flags; losing focus leaves them alone, so the
                // keypad keeps targeting the last focused field.
                if (hasFocus) {
                    firstFieldFocused = true;
                    secondFieldFocused = false;
                    thirdFieldFocused = false;
                }
            }
        });
        value2Txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    secondFieldFocused = true;
                    firstFieldFocused = false;
                    thirdFieldFocused = false;
                }
            }
        });
        value3Txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    firstFieldFocused = false;
                    secondFieldFocused = false;
                    thirdFieldFocused = true;
                }
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Both description strings use app_name; syncState below matches the toolbar's drawer icon
        // to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name,
                R.string.app_name) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // Each item id is checked on its own, so an id that matches none still closes the drawer;
        // returning true marks the item as handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.nav_quit) {
                    showSupportDialog();
                }
                // Opens the store listing for this app's package, with a web fallback if no store
                // app is present.
                if (id == R.id.nav_rate) {
                    rateApp();
                }
                if (id == R.id.nav_others) {
                    // Opens the developer's store page through a plain view intent; nothing
                    // catches ActivityNotFoundException on this path.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/developer?id=ExampleStudio")));
                }

                drawer.closeDrawers();
                return true;
            }
        });
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Home-as-up plus the toggle created in bindViews lets the toolbar's home button open the
        // drawer.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.app_name));
    }

    /**
     * Decides whether to ask the link service for fresh titles, based on a cached title1 and the
     * time stored in last_launch.
     */
    private void checkAndFetchLinks() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String title = sharedPreferences.getString("title1", "");
        // With no cached title, a fetch starts on every connected launch. With one cached, it
        // waits until more than 30 whole days have passed: TimeUnit truncates, so 30 days and 23
        // hours gives 30 and no fetch.
        if (!TextUtils.isEmpty(title)) {
            // last_launch is written only when a response contains title1; a missing value
            // defaults to 0, which makes the difference huge and forces a fetch.
            long last_launch = sharedPreferences.getLong("last_launch", 0);
            long diff = new Date().getTime() - last_launch;
            long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (diffDays > 30) {
                // executing AsyncTask
                new FetchLinksTask().execute();
            }
        } else {
            // executing AsyncTask
            new FetchLinksTask().execute();
        }
    }

    /**
     * Exit path from the drawer and from a double back press. Offline, the activity finishes at
     * once. Online, a dialog offers rating, up to three stored links, and a close button that
     * finishes the activity.
     */
    private void showSupportDialog() {

        if (!Tools.isConnected(this)) {
            finish();
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_warning);
            dialog.setCancelable(true);
            // The layout params are copied from the dialog window before it is shown, set to wrap
            // content, and applied after show().
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            LinearLayout other_action = dialog.findViewById(R.id.other_action);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Stored values from the last fetch take priority; before any fetch, the string
            // resources supply each title and link.
            final String title1 = sharedPreferences.getString("title1", getString(R.string.title1));
            final String link1 = sharedPreferences.getString("link1", getString(R.string.link1));
            final String title2 = sharedPreferences.getString("title2", getString(R.string.title2));
            final String link2 = sharedPreferences.getString("link2", getString(R.string.link2));
            final String title3 = sharedPreferences.getString("title3", getString(R.string.title3));
            final String link3 = sharedPreferences.getString("link3", getString(R.string.link3));

            // The whole link area becomes visible if at least one title is non-empty; buttons with
            // empty titles are hidden one by one further down.
            if (!TextUtils.isEmpty(title1) || !TextUtils.isEmpty(title2)
                    || !TextUtils.isEmpty(title3)) {
                other_action.setVisibility(View.VISIBLE);
            }
            ((Button) dialog.findViewById(R.id.trad1)).setText(title1);
            ((Button) dialog.findViewById(R.id.trad2)).setText(title2);
            ((Button) dialog.findViewById(R.id.trad3)).setText(title3);
            // Each link button passes its stored link to openMarket, which uses it as a package id
            // in the store URI.
            dialog.findViewById(R.id.trad1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarket(link1);
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.trad2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarket(link2);
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.trad3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarket(link3);
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.trad1).setVisibility(TextUtils.isEmpty(title1)? View.GONE: View.VISIBLE);
            dialog.findViewById(R.id.trad2).setVisibility(TextUtils.isEmpty(title2)? View.GONE: View.VISIBLE);
            dialog.findViewById(R.id.trad3).setVisibility(TextUtils.isEmpty(title3)? View.GONE: View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.content)).setText(Html.fromHtml(getString(R.string.support_app)));
            dialog.findViewById(R.id.bt_rate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateApp();
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close dismisses the dialog and ends the activity.
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Counts connected launches in total_connect, up to 4. Launches that find 0, 1 or 2 just
     * increment it. The one that finds 3 stores 4 and shows the rating dialog, so the dialog
     * appears on the fourth connected launch and never again, since 4 matches neither branch.
     */
    private void recordConnection() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int total_connect = sharedPreferences.getInt("total_connect", 0);
        if (total_connect < 3) {
            total_connect++;
            sharedPreferences.edit().putInt("total_connect", total_connect).apply();
        } else if (total_connect == 3) {
            total_connect++;
            sharedPreferences.edit().putInt("total_connect", total_connect).apply();
            showRateDialog();
        }
    }

    /**
     * Tries the store app's URI scheme first; if no activity can handle it, it opens the same
     * details page over HTTP in whatever handles web links.
     */
    public void openMarket(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the opened activity out of the back stack; NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
    /**
     * Handling all string inputs
     */
    public void appendDigit(String str) {
        // Any error shown on a field is cleared on each key press, whichever field receives the
        // character.
        valueTxt.setError(null);
        value2Txt.setError(null);
        value3Txt.setError(null);

        // Appends to the field picked by the focus flags; no checks happen here, and recalculate
        // blanks the results while the text cannot be parsed as a number, for example a lone ".".
        if (firstFieldFocused) {
            String currentText = valueTxt.getText().toString();

            // setText replaces the whole content, which leaves the cursor at the start, so the
            // selection is moved to the end a few lines below.
            valueTxt.setText(currentText + str);

            valueTxt.setEnabled(false);
            valueTxt.setEnabled(true);

            // Set cursor at end of text
            ((EditText) valueTxt).setSelection(valueTxt.getText().length());
        } else if (secondFieldFocused) {
            String currentText = value2Txt.getText().toString();

            value2Txt.setText(currentText + str);

            value2Txt.setEnabled(false);
            value2Txt.setEnabled(true);

            // Set cursor at end of text
            ((EditText) value2Txt).setSelection(value2Txt.getText().length());
        } else if (thirdFieldFocused) {
            String currentText = value3Txt.getText().toString();

            value3Txt.setText(currentText + str);

            value3Txt.setEnabled(false);
            value3Txt.setEnabled(true);

            // Set cursor at end of text
            ((EditText) value3Txt).setSelection(value3Txt.getText().length());
        }
        // Recalculates after every key, so the outputs always reflect the current text of all
        // three fields.
        recalculate();
    }

    /**
     * Remove last character and return the string Used for number
     * correct option
     */
    public String removeLastChar(String str) {
        // Null or empty input is returned unchanged; "12.5" becomes "12.".
        if (str != null && str.length() > 0) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Buttons listener, calls respective handling methods
     */
    public void setupKeypad() {
        // Digit and point buttons all go through appendDigit; only the correction button below has
        // its own logic.
        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("1");
            }
        });
        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("2");
            }
        });
        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("3");
            }
        });
        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("4");
            }
        });
        findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("5");
            }
        });
        findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("6");
            }
        });
        findViewById(R.id.button7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("7");
            }
        });
        findViewById(R.id.button8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("8");
            }
        });
        findViewById(R.id.button9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("9");
            }
        });
        findViewById(R.id.button0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("0");
            }
        });
        findViewById(R.id.buttonpoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(".");
            }
        });
        // Checking if there is text for corrections, if empty, no actions is performed
        findViewById(R.id.buttoncorrect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueTxt.setError(null);
                value2Txt.setError(null);
                value3Txt.setError(null);

                // The correction key edits the same focused field appendDigit would, and an empty
                // field is left as is.
                if (firstFieldFocused) {
                    if (valueTxt.getText().toString().length() > 0) {
                        valueTxt.setText(removeLastChar(valueTxt.getText().toString()));

                        // Set cursor at end of text
                        ((EditText) valueTxt).setSelection(valueTxt.getText().length());
                    }
                } else if (secondFieldFocused) {
                    if (value2Txt.getText().toString().length() > 0) {
                        value2Txt.setText(removeLastChar(value2Txt.getText().toString()));

                        // Set cursor at end of text
                        ((EditText) value2Txt).setSelection(value2Txt.getText().length());
                    }
                } else if (thirdFieldFocused) {
                    if (value3Txt.getText().toString().length() > 0) {
                        value3Txt.setText(removeLastChar(value3Txt.getText().toString()));

                        // Set cursor at end of text
                        ((EditText) value3Txt).setSelection(value3Txt.getText().length());
                    }
                }

                // Runs even when nothing was removed, which only repeats the current results.
                recalculate();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity directly; handleExit decides between a toast and the
        // support dialog.
        handleExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        Tools.setSystemBarColor(this, R.color.grey_1000);
        // setContentView must come first, since setUp finds every view by id in this layout.
        setUp();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Hides the loading layout and shows the main layout after a short delay
     */
    public void showContentAfterLoading() {
        // The progress layout is hidden at once, and the main layout is shown 400 ms later through
        // a Handler on the main thread.
        final LinearLayout lyt_progress = findViewById(R.id.lyt_progress);
        final LinearLayout activity_main = findViewById(R.id.activity_main);
        ViewAnimation.hide(lyt_progress);
        // animate
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimation.show(activity_main);
            }
        }, 400);
    }

    public void handleExit() {
        // A second press within 2000 ms of the press that showed the toast opens the support
        // dialog. For example, presses at 0 ms and 1500 ms open it, while a press at 2500 ms shows
        // the toast again and resets the timer.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, getResources().getString(R.string.quit_again), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            showSupportDialog();
        }
    }

    /**
     * Converting required value according to conversion ratio and showing in
     * different text views
     */
    public void recalculate() {
        // Any parse failure, including an empty first or second field or a non-numeric price,
        // lands in the catch block, which blanks all three outputs together.
        try {
            Double length = Double.valueOf(valueTxt.getText().toString());
            Double width = Double.valueOf(value2Txt.getText().toString());
            String str = value3Txt.getText().toString();

            // Example: length 30 and width 45 give an area of 1350, shown as "1350" by the
            // whole-number formatter.
            Double area = length * width;

            // Check if no decimal part, don't show it
            final NumberFormat formatter1 = new DecimalFormat("##.######");
            // A "##" pattern prints whole values with no fraction; "##.######" keeps up to six
            // decimals, rounded with DecimalFormat's default half-even mode.
            final NumberFormat formatter = new DecimalFormat("##");

            // The value is whole when subtracting its floor leaves exactly 0, and only then is the
            // integer pattern used.
            if (area - Math.floor(area) == 0) {
                convertedTxt.setText(formatter.format(area)); // Number without decimal
            } else {
                convertedTxt.setText(formatter1.format(area)); // Number with decimal
            }

            // Example: 1350 divided by 225 is 6, shown as "6"; divided by 272.25 it is 4.9586776…,
            // shown as "4.958678".
            Double marla = area / conversionRatio;
            if (marla - Math.floor(marla) == 0) {
                convertedTxt3.setText(formatter.format(marla)); // Number without decimal
            } else {
                convertedTxt3.setText(formatter1.format(marla)); // Number with decimal
            }

            // An empty price field hides the price row with INVISIBLE, so its space stays in the
            // layout and the other results stay where they are.
            if (!str.isEmpty()) {
                findViewById(R.id.layout_price).setVisibility(View.VISIBLE);
                Double price = Double.valueOf(value3Txt.getText().toString());

                // Price applies per ratio unit: length 30, width 45 and price 1000 with ratio 225
                // give 1350 × 1000 / 225 = 6000.
                final Double totalPrice = length * width * price / conversionRatio;

                if (totalPrice - Math.floor(totalPrice) == 0) {
                    convertedTxt2.setText(formatter.format(totalPrice));
                } else {
                    convertedTxt2.setText(formatter1.format(totalPrice));
                }

            } else {
                convertedTxt2.setText("");
                findViewById(R.id.layout_price).setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            // The results are cleared rather than left stale, so the screen never shows results
            // from earlier input after a bad entry.
            convertedTxt.setText("");
            convertedTxt3.setText("");
            convertedTxt2.setText("");
        }
    }

    public void rateApp() {
        // Same store-then-web fallback as openMarket, but always for this app's own package name.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getApplicationContext().getPackageName())));
        }
    }

    protected void showRateDialog() {

        // Built from recordConnection on the fourth connected launch; the message is
        // HTML-formatted from a string resource.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IndexActivity.this);
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        alertDialogBuilder.setMessage(Html.fromHtml(getString(R.string.support_app2)));

        // The close button has an empty handler; tapping an AlertDialog button dismisses it
        // anyway.
        alertDialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alertDialogBuilder.setPositiveButton(R.string.five_stars, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                rateApp();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Inner class, so it reaches the activity's application context; its result, a response body
     * or an error text, goes to onPostExecute.
     */
    public class FetchLinksTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject json = new JSONObject();
                json.put("package", getApplicationContext().getPackageName());
                // The request body carries this app's package name and the default locale; its
                // response is later parsed as a JSON object.
                json.put("lang", Locale.getDefault());
                // Errors are turned into a text starting with "Exception:", which is not valid
                // JSON, so the JSON parsing in onPostExecute fails and nothing is stored.
                return Network.postJson("http://links.example/api/link", json);
            } catch (Exception e) {
                // Error
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a null result skips parsing; any parse or missing-key failure is swallowed by
            // the catch block below.
            if (result != null) {
                try {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    JSONObject data = new JSONObject(result);
                    // Each title and link pair is written only when its title key is present, so
                    // pairs missing from a response keep their earlier stored values.
                    if (data.has("title1")) {
                        sharedPreferences.edit().putString("title1", data.getString("title1")).apply();
                        sharedPreferences.edit().putString("link1", data.getString("link1")).apply();
                        // Only a response with title1 refreshes last_launch, which starts the
                        // 30-day wait in checkAndFetchLinks.
                        sharedPreferences.edit().putLong("last_launch", new Date().getTime()).apply();
                    }
                    if (data.has("title2")) {
                        sharedPreferences.edit().putString("title2", data.getString("title2")).apply();
                        sharedPreferences.edit().putString("link2", data.getString("link2")).apply();
                    }
                    if (data.has("title3")) {
                        sharedPreferences.edit().putString("title3", data.getString("title3")).apply();
                        sharedPreferences.edit().putString("link3", data.getString("link3")).apply();
                    }
                } catch (Exception e) {
                    // The message is read and then dropped, so a failed update leaves the stored
                    // preferences as they were before it.
                    e.getMessage();
                }
            }
        }
    }
}
