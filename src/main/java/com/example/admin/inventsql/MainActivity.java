/*
 * Scans a barcode with the ZXing integrator, looks the code up on a SQL Server database through a
 * jTDS connection, and lets the user page through the matching rows and send back a counted
 * quantity. onStart loads the connection settings from shared preferences, and does so again after
 * the settings screen has been opened. A scan result starts CheckLogin with isScan true, which
 * runs FindTovInv; the R button starts it with isScan false, which runs IncTovInv for the row on
 * screen. doInBackground fills the row arrays, kolRow and the error fields on the worker thread,
 * and onPostExecute then reads them on the UI thread to set texts and control visibility.
 */
package com.example.admin.inventsql;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Button scanBtn;
    private TextView barcodTxt;
    private TextView name_tov;
    private TextView seria;
    private TextView srocG;
    private TextView cenaRozn;
    private TextView id_k;
    private TextView kol_row;
    private ImageButton iBtnPrev;
    private ImageButton iBtnNext;
    private Button btnR;
    private Button btnESC;
    private Button btnIncP;
    private Button btnIncM;
    EditText kol_inc;

    /**
     * Parallel arrays with ten slots, indexed by result row: slot i holds columns 1 to 5 of row i
     * from FindTovInv, and the paging buttons display one slot at a time.
     */
    String[] arr_idk = new String[10];
    String[] arr_ser = new String[10];
    String[] arr_nameTov = new String[10];
    String[] arr_srocGodn = new String[10];
    String[] arr_cenRozn = new String[10];

    /**
     * Set and closed inside doInBackground, so it is open only while a query runs.
     */
    Connection con;

    /**
     * Connection settings copied from preferences in onStart; sIdDoc is bound as a number to both
     * procedures.
     */
    public String sIdDoc;
    public String sHost;
    public String sPort;
    public String sUser;
    public String sPassw;
    public String sDataB;


    /**
     * While true, the next onStart rereads the preferences. It starts true and is set back to true
     * when the settings menu item is chosen.
     */
    Boolean isNastr = true;
    public static final String PREF = "myprefs";
    private SharedPreferences sPref;

    /**
     * gtin and serialNum come from columns 6 and 7 of the last scan row and are sent back by the R
     * button; nErr and sErr are columns 1 and 2 of the last IncTovInv row, shown in barcodTxt.
     */
    String serialNum, gtin;
    String nErr,sErr;

    /**
     * isScan picks which procedure CheckLogin runs and how onPostExecute redraws; isEAN decides
     * whether the quantity controls appear.
     */
    String scanCod;
    Boolean isScan = true;
    Boolean isEAN = false;

    /**
     * After a query, kolRow is the number of rows read; onPostExecute of a scan moves it into
     * allRow and reuses kolRow as the 1-based position of the row shown.
     */
    Integer kolRow, allRow;

    /**
     * A null value is bound as a NUMERIC SQL NULL; otherwise the trimmed text is parsed, so " 12 "
     * binds 12, while blank or non-numeric text throws NumberFormatException, which doInBackground
     * catches as a failed query.
     */
    private static void setNumber(PreparedStatement stmt, int index, String value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setBigDecimal(index, new BigDecimal(value.trim()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

            }
        });

        sPref = getSharedPreferences(PREF, MODE_PRIVATE);

        scanBtn = findViewById(R.id.scan_button);
        barcodTxt = findViewById(R.id.scan_text);
        name_tov = findViewById(R.id.name_tov);
        seria = findViewById(R.id.seria);
        srocG = findViewById(R.id.srocG);
        cenaRozn = findViewById(R.id.cenaRoznTxt);
        id_k = findViewById(R.id.id_k);
        kol_row = findViewById(R.id.kol_row);
        btnIncP = findViewById(R.id.buttonIncP);
        btnIncM = findViewById(R.id.buttonIncM);
        kol_inc = findViewById(R.id.kolInc);

        btnESC = findViewById(R.id.buttonESC);
        btnR = findViewById(R.id.buttonR);
        iBtnPrev = findViewById(R.id.iBtn_prev);
        iBtnNext = findViewById(R.id.iBtn_next);

        scanBtn.setOnClickListener(this);
        btnIncP.setOnClickListener(this);
        btnIncM.setOnClickListener(this);
        btnESC.setOnClickListener(this);
        btnR.setOnClickListener(this);
        iBtnPrev.setOnClickListener(this);
        iBtnNext.setOnClickListener(this);

        // Until a lookup succeeds, only the scan button is shown.
        btnR.setVisibility(View.INVISIBLE);
        btnESC.setVisibility(View.INVISIBLE);
        btnIncP.setVisibility(View.INVISIBLE);
        btnIncM.setVisibility(View.INVISIBLE);
        kol_inc.setVisibility(View.INVISIBLE);
        iBtnNext.setVisibility(View.INVISIBLE);
        iBtnPrev.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on every start, but reads preferences only when isNastr is set, with 1433 as the
     * default port.
     */
    protected void onStart() {
        super.onStart();
        if (isNastr) {
            sHost = sPref.getString("hostTxt", "");
            sPort = sPref.getString("portTxt", "1433");
            sUser = sPref.getString("userTxt", "");
            sPassw = sPref.getString("passwTxt", "");
            sDataB = sPref.getString("dataBaseTxt", "TradePoint");
            sIdDoc = sPref.getString("idDocTxt", "");
            isNastr = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();


        // Setting isNastr makes onStart reload the settings when this activity comes back from
        // AdjActivity.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, AdjActivity.class);
            startActivity(intent);
            isNastr = true;

        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.scan_button) {

            // The scanned code arrives later in onActivityResult; the quantity is reset to "1" for
            // the new item.
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            scanIntegrator.initiateScan();
            isScan = true;
            barcodTxt.setText("Scanning");
            kol_inc.setText("1");

        }
        if (v.getId() == R.id.buttonIncP) {
            // A cleared or unreadable field counts as 0. Values are shown in Float form, for
            // example "1" becomes "2.0".
            Float kol;
            try {
                kol = Float.parseFloat(kol_inc.getText().toString());
            } catch (NumberFormatException e) {
                kol = 0f;
            }
            kol = kol + 1;

            kol_inc.setText(kol.toString());

        }
        // Only values above 1 are lowered, so "2" becomes "1.0", while "1" stays at 1 and is only
        // rewritten as "1.0".
        if (v.getId() == R.id.buttonIncM) {
            Float kol;
            try {
                kol = Float.parseFloat(kol_inc.getText().toString());
            } catch (NumberFormatException e) {
                kol = 0f;
            }

            if (kol > 1) kol = kol - 1;
            kol_inc.setText(kol.toString());
        }
        // Drops back to the scan-only layout without contacting the database.
        if (v.getId() == R.id.buttonESC) {
            btnR.setVisibility(View.INVISIBLE);
            btnESC.setVisibility(View.INVISIBLE);
            btnIncP.setVisibility(View.INVISIBLE);
            btnIncM.setVisibility(View.INVISIBLE);
            kol_inc.setVisibility(View.INVISIBLE);
            iBtnNext.setVisibility(View.INVISIBLE);
            iBtnPrev.setVisibility(View.INVISIBLE);
            scanBtn.setVisibility(View.VISIBLE);


        }
        // With isScan false, CheckLogin sends IncTovInv the id of row kolRow together with the
        // quantity field and the gtin and serial from the last scan.
        if (v.getId() == R.id.buttonR) {
            isScan = false;
            CheckLogin checkLogin = new CheckLogin();// this is the Asynctask, which is used to process in background to reduce load on app process
            checkLogin.execute("");
        }



        // kolRow is 1-based, so slot kolRow-1 is shown. For example, with allRow 3 and kolRow 2,
        // kolRow drops to 1, slot 0 is shown, the label reads "3-1" and Prev is disabled.
        if (v.getId() == R.id.iBtn_prev) {
            if (kolRow > 1) {
                kolRow--;

                id_k.setText(arr_idk[kolRow-1]);
                name_tov.setText(arr_nameTov[kolRow-1]);
                seria.setText(arr_ser[kolRow-1]);
                srocG.setText(arr_srocGodn[kolRow-1]);
                cenaRozn.setText(arr_cenRozn[kolRow-1]);
                kol_row.setText(allRow.toString() + "-" + kolRow.toString());

            }
            if (kolRow == 1) {
                iBtnPrev.setEnabled(false);
                iBtnNext.setEnabled(true);
            } else {
                iBtnPrev.setEnabled(true);
                iBtnNext.setEnabled(true);
            }


        }

        // kolRow stops at allRow, but the current row is redrawn even when it does not move.
        if (v.getId() == R.id.iBtn_next) {
            if (kolRow < allRow) {
                kolRow++;
            }
            id_k.setText(arr_idk[kolRow-1]);
            name_tov.setText(arr_nameTov[kolRow-1]);
            seria.setText(arr_ser[kolRow-1]);
            srocG.setText(arr_srocGodn[kolRow-1]);
            cenaRozn.setText(arr_cenRozn[kolRow-1]);
            kol_row.setText(allRow.toString() + "-" + kolRow.toString());
            if (kolRow == allRow) {
                iBtnPrev.setEnabled(true);
                iBtnNext.setEnabled(false);
            } else {
                iBtnPrev.setEnabled(true);
                iBtnNext.setEnabled(true);
            }

        }


    }

//обработка штрих-кода
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {


        // parseActivityResult returns null for request codes that don't belong to the scanner.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A cancelled scan still returns a result object, with null contents and format.
        if (scanningResult != null && scanningResult.getContents() != null) {
            scanCod = scanningResult.getContents();
            String scanFormat = scanningResult.getFormatName();
            // The scanner may leave the format out, so it is compared from the constant's side.
            if ("EAN_13".equals(scanFormat)) {
                isEAN = true;

            } else {
                isEAN = false;
            }
            barcodTxt.setText(scanFormat + " " + scanCod);
            // isScan was already set to true by the scan button, so this runs the FindTovInv
            // lookup.
            CheckLogin checkLogin = new CheckLogin();// this is the Asynctask, which is used to process in background to reduce load on app process
            checkLogin.execute("");
        } else {
            //invalid scan data or scan canceled
            Toast toast = Toast.makeText(getApplicationContext(),
                    "No scan data received", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * One instance is made for each query, because an AsyncTask can run only once. result holds
     * the column count on success or an exception message on failure, and onPostExecute receives
     * it as r.
     */
    public class CheckLogin extends AsyncTask<String, String, String> {
        String result = "";
        Boolean isSucces = false;


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String r) {
            if (isSucces) {
                // doInBackground left the row count in kolRow. For 3 rows, allRow becomes 3, slot
                // 0 is shown, the label reads "3-1", and Next is enabled while Prev is not.
                if (isScan) {
                    allRow = kolRow;
                    kolRow = 1;
                    id_k.setText(arr_idk[0]);
                    name_tov.setText(arr_nameTov[0]);
                    seria.setText(arr_ser[0]);
                    srocG.setText(arr_srocGodn[0]);
                    cenaRozn.setText(arr_cenRozn[0]);
                    kol_row.setText(allRow.toString() + "-" + kolRow.toString());
                    if (allRow > 1) {
                        iBtnNext.setVisibility(View.VISIBLE);
                        iBtnPrev.setVisibility(View.VISIBLE);
                        iBtnPrev.setEnabled(false);
                        iBtnNext.setEnabled(true);
                    } else {
                        iBtnNext.setVisibility(View.INVISIBLE);
                        iBtnPrev.setVisibility(View.INVISIBLE);
                    }

                    // With zero rows, slot 0 still shows the placeholders set by doInBackground,
                    // the label reads "0-0" and the scan button returns.
                    if (allRow > 0) {

                        btnR.setVisibility(View.VISIBLE);
                        btnESC.setVisibility(View.VISIBLE);
                        if (isEAN) {
                            btnIncP.setVisibility(View.VISIBLE);
                            btnIncM.setVisibility(View.VISIBLE);
                            kol_inc.setVisibility(View.VISIBLE);

                        } else {
                            btnIncP.setVisibility(View.INVISIBLE);
                            btnIncM.setVisibility(View.INVISIBLE);
                            kol_inc.setVisibility(View.INVISIBLE);
                        }
                        scanBtn.setVisibility(View.INVISIBLE);
                    } else {
                        btnR.setVisibility(View.INVISIBLE);
                        btnESC.setVisibility(View.INVISIBLE);
                        btnIncP.setVisibility(View.INVISIBLE);
                        btnIncM.setVisibility(View.INVISIBLE);
                        kol_inc.setVisibility(View.INVISIBLE);
                        scanBtn.setVisibility(View.VISIBLE);
                        kol_row.setText(allRow.toString() + "-" + allRow.toString());
                    }
                } else {
                    // After IncTovInv, the screen goes back to the scan state and shows the status
                    // columns the procedure returned.
                    btnR.setVisibility(View.INVISIBLE);
                    btnESC.setVisibility(View.INVISIBLE);
                    btnIncP.setVisibility(View.INVISIBLE);
                    btnIncM.setVisibility(View.INVISIBLE);
                    kol_inc.setVisibility(View.INVISIBLE);
                    scanBtn.setVisibility(View.VISIBLE);
                    barcodTxt.setText(nErr + " " + sErr);
                    iBtnNext.setVisibility(View.INVISIBLE);
                    iBtnPrev.setVisibility(View.INVISIBLE);
                }

            } else {
                // Reached when the driver, connection, binding or query threw, or getConnection
                // returned null; r carries the exception message, if any.
                name_tov.setText(" ---- Не найдено -----");
                barcodTxt.setText("Not connection " + r);
                Toast.makeText(MainActivity.this, "Not connection " + r, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            String ConnURL = null;
            String SQL = null;
            String driver = "net.sourceforge.jtds.jdbc.Driver";
            // Only host and port go into the URL; the database is named in each procedure call
            // instead.
            ConnURL = "jdbc:jtds:sqlserver://" + sHost + ":" + sPort + ":";

            PreparedStatement stmt = null;
            ResultSet rs = null;
            con = null;

            try {

                // Loading the jTDS class lets DriverManager find it; if it fails, the outer catch
                // records the message.
                Class.forName(driver);
                try {
                    con = DriverManager.getConnection(ConnURL, sUser, sPassw);

                    if (con != null) {
                        // Values are bound as parameters instead of being written into the SQL
                        if (isScan) {
                            // The database name has to be written into the SQL text, because only
                            // values can be bound as parameters.
                            SQL = "EXECUTE " + sDataB + ".dbo.FindTovInv ?, ?";
                        } else {
                            SQL = "EXECUTE " + sDataB +".dbo.IncTovInv ?, ?, ?, ?, ?";
                        }

                            stmt = con.prepareStatement(SQL);
                            if (isScan) {
                                // FindTovInv takes the scanned code as a string and the document
                                // id as a number.
                                stmt.setString(1, String.valueOf(scanCod));
                                setNumber(stmt, 2, sIdDoc);
                            } else {
                                // Parameter order for IncTovInv: document id, row id of the shown
                                // row, quantity, gtin, serial.
                                setNumber(stmt, 1, sIdDoc);
                                setNumber(stmt, 2, arr_idk[kolRow-1]);
                                setNumber(stmt, 3, kol_inc.getText().toString());
                                stmt.setString(4, String.valueOf(gtin));
                                stmt.setString(5, String.valueOf(serialNum));
                            }
                            // executeQuery expects each procedure to return a result set; result
                            // then holds its column count as text, for example "7".
                            rs = stmt.executeQuery();
                            ResultSetMetaData rsmd = rs.getMetaData();
                            result = rsmd.getColumnCount() + "";

                        if (isScan) {
                            // Placeholders are written before reading, so a lookup with no rows
                            // leaves a not-found name in slot 0 and empty gtin and serial.
                            arr_idk[0] = "";
                            arr_nameTov[0] = " -- Не найдено --";
                            arr_ser[0] = "";
                            arr_srocGodn[0] = "";
                            arr_cenRozn[0] = "";
                            gtin = "";
                            serialNum = "";
                        } else {
                            nErr =""; sErr ="";
                        }
                        // Reset here so it counts only the rows of this query.
                        kolRow = 0;


                        // Scan rows go into slot kolRow; gtin and serialNum are overwritten on
                        // each row, so the last row's values are the ones kept.
                        while (rs.next()) {
                            if (isScan) {
                                arr_idk[kolRow] = rs.getString(1);
                                arr_nameTov[kolRow] = rs.getString(2);
                                arr_ser[kolRow] = rs.getString(3);
                                arr_srocGodn[kolRow] = rs.getString(4);
                                arr_cenRozn[kolRow] = rs.getString(5);
                                gtin = rs.getString(6);
                                serialNum = rs.getString(7);
                            } else {
                                nErr = rs.getString(1);
                                sErr = rs.getString(2);
                            }
                            kolRow++;
                        }
                        // isSucces records that the statement ran and its rows were read; any
                        // error before this leaves it false, so onPostExecute shows the failure.
                        isSucces = true;
                    }
                } catch (Exception e) {

                    // Catches connection, binding and query errors, including
                    // NumberFormatException from setNumber, and leaves isSucces false.
                    result = e.getMessage();
                }
            } catch (Exception e) {

                result = e.getMessage();
            } finally {
                // Closes the result set, statement and connection in that order; a failure while
                // closing is ignored so the remaining closes still run.
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                }
                if (con != null) {
                    try {
                        con.close();
                    } catch (Exception e) {
                    }
                }
            }

            // Passed to onPostExecute as r.
            return result;
        }
    }
}
