/*
 * Android settings screen that keeps SQL Server connection parameters and a document id in private
 * SharedPreferences and lets the user test them. onCreate binds the text fields and fills them
 * from the stored values; the save button, or leaving the screen with edited text, writes them
 * back. The test button starts CheckLogin, which connects with the jTDS driver using the current
 * field text, looks up DocNo for the entered IdDoc and reports the result in toasts.
 */
package com.example.admin.inventsql;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AdjActivity extends AppCompatActivity implements View.OnClickListener {

	EditText hostTxt, portTxt, userTxt, passwTxt, dataBaseTxt, idDocTxt;
	Button btnSave, btnTestConnect;
	
	public static final String PREF = "myprefs";
	private SharedPreferences sPref;

	Connection con;

	/**
	 * Snapshot of the last loaded values, set only by loadText; onPause compares the fields
	 * against it to detect unsaved edits.
	 */
	String savedHost, savedPort, savedUser, savedPassw, savedDataBase, savedIdDoc;

	private ProgressBar progressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adj);

		hostTxt = findViewById(R.id.hostTxt);
		portTxt = findViewById(R.id.portTxt);
		userTxt = findViewById(R.id.userTxt);
		passwTxt = findViewById(R.id.passwTxt);
		dataBaseTxt = findViewById(R.id.dataBaseTxt);
		idDocTxt = findViewById(R.id.idDocTxt); 
		btnSave = findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);
		btnTestConnect = findViewById(R.id.btnTestConnect);
		btnTestConnect.setOnClickListener(this);
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		// получаем экземпляр SharedPreferences
		sPref = getSharedPreferences(PREF, MODE_PRIVATE);
		// Must run after the views and sPref are assigned, because it writes into the EditTexts
		// and onPause needs the saved* fields to be non-null.
		loadText();
	}

	@Override
	public void onClick(View v) {
		// сохраняем текст
		if (v.getId() == R.id.btnSave){
			saveText();
		}
		if (v.getId() == R.id.btnTestConnect){
			CheckLogin checkLogin = new CheckLogin();
			// The argument is never read; doInBackground takes everything from the EditTexts
			// directly.
			checkLogin.execute("");
		}
	}

	// сохранение текста
	private void saveText() {
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString("hostTxt", hostTxt.getText().toString());
		ed.putString("portTxt", portTxt.getText().toString());
		ed.putString("userTxt", userTxt.getText().toString());
		ed.putString("passwTxt", passwTxt.getText().toString());
		ed.putString("dataBaseTxt", dataBaseTxt.getText().toString());
		ed.putString("idDocTxt", idDocTxt.getText().toString());
		// commit writes synchronously, so the values are stored before loadText reads them back.
		ed.commit();
		Toast.makeText(this, "Text saved", Toast.LENGTH_SHORT).show();
		// Reloading refreshes the saved* snapshot, so the next onPause finds no difference and
		// does not save again.
		loadText();
	}

	// загрузка текста
	private void loadText() {
		savedHost = sPref.getString("hostTxt", "");
		hostTxt.setText(savedHost);

		// Only port and database have non-empty defaults; a fresh install shows 1433 and
		// TradePoint.
		savedPort = sPref.getString("portTxt", "1433");
		portTxt.setText(savedPort);

		savedUser = sPref.getString("userTxt", "");
		userTxt.setText(savedUser);

		savedPassw = sPref.getString("passwTxt", "");
		passwTxt.setText(savedPassw);

		savedDataBase = sPref.getString("dataBaseTxt", "TradePoint");
		dataBaseTxt.setText(savedDataBase);

		savedIdDoc = sPref.getString("idDocTxt", "");
		idDocTxt.setText(savedIdDoc);

	}
	
	@Override
    public void onPause() {
		// The non-short-circuit | evaluates all six comparisons, and any single difference saves
		// everything; changing only the port from 1433 to 1434 makes compareTo nonzero and
		// triggers saveText.
		if( savedHost.compareTo(hostTxt.getText().toString()) != 0 |
				savedPort.compareTo(portTxt.getText().toString()) != 0 |
				savedUser.compareTo(userTxt.getText().toString()) != 0 |
				savedPassw.compareTo(passwTxt.getText().toString()) != 0 |
				savedDataBase.compareTo(dataBaseTxt.getText().toString()) != 0 |
				savedIdDoc.compareTo(idDocTxt.getText().toString()) != 0 ) {
			// сохраняем
			saveText();
		}

		super.onPause();
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground; isSucces and
	 * docNo carry the outcome between them.
	 */
	public class CheckLogin extends AsyncTask<String,String,String> {
		String docNo = "";
		Boolean isSucces = false;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String s) {
			progressBar.setVisibility(View.GONE);
			// isSucces is set once a connection opens, so if the query then throws, this branch
			// still runs and the second toast shows the exception message instead of a number.
			if (isSucces) {
				Toast toast = Toast.makeText(AdjActivity.this, "Login Successful", Toast.LENGTH_LONG);
				toast.show();
				Toast toast2 = Toast.makeText(AdjActivity.this, "№ док. = " + docNo, Toast.LENGTH_LONG);
				toast2.show();
			} else {
				Toast toast1 = Toast.makeText(AdjActivity.this, "Not connection ", Toast.LENGTH_LONG);
				toast1.show();
			}

		}

		@Override
		protected String doInBackground(String... params) {	
			
			String ConnURL = null;
	        String driver = "net.sourceforge.jtds.jdbc.Driver";	
			ConnURL = "jdbc:jtds:sqlserver://" + hostTxt.getText().toString() + ":"
						  + portTxt.getText().toString() + ":";
			
			con = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
	        try {  
	            // Loads the jTDS driver so DriverManager can resolve the URL; if the class is
	            // missing, the outer catch stores the message in docNo.
	            Class.forName(driver);  
	            try {
	            	con = DriverManager.getConnection(ConnURL, userTxt.getText().toString(),
																		passwTxt.getText().toString());
	            	
					if(con != null) {   //выполнение запроса после установки соединения       

						isSucces = true; 		

						// The database field becomes the first part of a three-part table name,
						// while IdDoc is bound as a parameter.
						String SQL = "SELECT DocNo FROM " + dataBaseTxt.getText().toString() +
     					                               ".dbo.Invent_h WHERE IdDoc = ?";
						stmt = con.prepareStatement(SQL);
						stmt.setString(1, idDocTxt.getText().toString());
						rs = stmt.executeQuery();				
						// With several matching rows the last DocNo wins; with none docNo stays
						// empty.
						while(rs.next()) {					
                            docNo = rs.getString(1);						
						}			
					}
				} catch (Exception e) {
			        docNo = e.getMessage();
				} 				
	        } catch (Exception e) {
	        	docNo =e.getMessage();
	        } finally {  
	        	// Each close swallows its own error so a failure on one still lets the others
	        	// close.
	        	if (rs != null) try { rs.close(); } catch(Exception e) {}  
	        	if (stmt != null) try { stmt.close(); } catch(Exception e) {}  
	        	if (con != null) try { con.close(); } catch(Exception e) {}  
	        }	
			return docNo;   		
		}		
	}
	
}
