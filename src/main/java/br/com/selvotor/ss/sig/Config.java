/*
 * Shows six configuration fields as an editable list, loads their stored values from the app
 * database and saves them back. It also offers two menu actions: clearing pending sales records
 * and sending a stock-unlock request to a server. onCreate builds every row through ConfigAdapter,
 * which stores each EditText in column 1 of rows. The save handler, LoadDataTask and
 * UnlockStockTask then reach the editors through that array by fixed row index. The database field
 * is created by LoadDataTask on a background thread, so saving and deleting do nothing until it
 * exists, and onDestroy closes it together with the cursor the load left behind.
 */
package br.com.selvotor.ss.sig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class Config

    extends ListActivity
{

    /**
     * Created by LoadDataTask; the save handler and DeleteRecordsTask skip their work while it is
     * still null, and onDestroy closes it.
     */
    AppDatabase database;
    /**
     * The config cursor most recently handed over by LoadDataTask, kept open until a newer load
     * replaces it or the activity is destroyed.
     */
    Cursor cursor;

    /**
     * One entry per field as { label, editor, hint }: the editor slot starts null and is filled by
     * ConfigAdapter.getView, and a null hint makes the label serve as the hint. Row order is fixed
     * because save, load and unlock address fields by index: 0 unit code, 1 representative code, 2
     * representative account, 3 warehouse, 4 division, 5 server address.
     */
    public final Object[][] rows = {
            { "C\u00f3digo Unidade de N\u00e9gocio", null, null },
            { "Codigo Representante", null, null },
            { "Conta Representante", null, null },
            { "C\u00f3digo Armazem", null, null },
            { "C\u00f3digo Divis\u00e3o", null, null },
            { "Endere\u00e7o Servidor", null, "endere\u00e7o:porta" },
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_list);
        setListAdapter(new ConfigAdapter());
        // Lets the EditTexts inside list rows take focus instead of the row itself taking it.
        getListView().setItemsCanFocus(true);
        // every row is built now, so load, save and unlock find all six editors
        for (int i = 0; i < rows.length; i++)
            getListAdapter().getView(i, null, getListView());

        // Save button: does nothing until LoadDataTask has opened the database; otherwise it
        // validates the six values and stores them.
        Button salvar = findViewById(R.id.button1);
        salvar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if(database!=null) {
                    // Every editor is built in onCreate; a null one would count as an empty field.
                    String unidade_negocio = ((rows[0][1] != null) ?  ((EditText) rows[0][1]).getText().toString() : "");
                    String codigo_representante = ((rows[1][1] != null) ?  ((EditText) rows[1][1]).getText().toString() : "");
                    String conta_representante = ((rows[2][1] != null) ?  ((EditText) rows[2][1]).getText().toString() : "");
                    String cod_armazem =((rows[3][1] != null) ?  ((EditText) rows[3][1]).getText().toString() : "");
                    String cod_divisao = ((rows[4][1] != null) ?  ((EditText) rows[4][1]).getText().toString() : "");
                    String endereco_servidor = ((rows[5][1] != null) ?  ((EditText) rows[5][1]).getText().toString() : "");

                    // the division code is optional
                    if (unidade_negocio.length() == 0 ||
                            codigo_representante.length() == 0 ||
                            conta_representante.length() == 0 ||
                            cod_armazem.length() == 0 ||
                            endereco_servidor.length() == 0) {
                        // A missing required field shows an alert with a single dismiss button,
                        // and nothing is written.
                        AlertDialog.Builder builder = new AlertDialog.Builder( Config.this );
                        builder.setMessage("Por favor preencha todos os campos")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getText(R.string.config_title))
                                .setCancelable(true)
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                    } else {

                        // saveConfig reports failure with -1, which selects the failure toast
                        // instead of the success one.
                        long r = database.config.saveConfig(unidade_negocio, codigo_representante, conta_representante,
                                cod_armazem, cod_divisao,
                                endereco_servidor);

                        Toast.makeText(Config.this,(r != -1 ? "Configur\u00e7\u00f5es salva com sucesso" : "Falha salvando configura\u00e7\u00f5es"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Cancel closes the screen without saving whatever was typed.
        Button cancelar = findViewById(R.id.button2);
        cancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Config.this.finish();
            }
        });

        // The load starts after both buttons are wired, and its values land in editors that
        // already exist because every row was built above.
        new LoadDataTask().execute();
    }

    /**
     * Builds the dialog requested by showDialog(1) from the menu; any other id yields null.
     */
    protected Dialog onCreateDialog(int id)
    {

        Dialog dialog = null;

        switch(id) {

            case 1:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setMessage("Remover os registros pendentes ?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.vendas_titulo)
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                                // Clearing runs off the UI thread and only after the user
                                // confirms.
                                new DeleteRecordsTask().execute();
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            }

        }

        return dialog;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // The items of R.menu.config are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.config, menu);
        return true;

    }

    @Override
    protected void onDestroy()
    {
        Log.d(Config.class.getSimpleName(),"onDestroy...");

        // The cursor kept from the last load is closed before the database that produced it.
        if (cursor != null && ! cursor.isClosed()) {
            cursor.close();
        }

        if (database != null) {
            database.close();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_apaga_reg:
                // Id 1 is the confirmation dialog built in onCreateDialog.
                showDialog(1);
                return true;
            case R.id.menu_destrava_estoque:
                // The task reads the editors in onPreExecute, so the unlock uses what is currently
                // typed, whether saved or not.
                new UnlockStockTask().execute();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the database if needed and fetches the stored config cursor in the background. It then
     * copies the cursor's columns into the editors on the UI thread.
     */
    private class LoadDataTask extends AsyncTask<Boolean,Void,String>
    {

        ProgressDialog progress;
        /**
         * Shadows the activity's cursor: the background step fills this one and onPostExecute
         * hands it over.
         */
        Cursor cursor;

        protected String doInBackground(Boolean... params)
        {

            if (database == null) {
                // The database is opened here, off the UI thread; until this runs, database stays
                // null for the other handlers.
                database = new AppDatabase(Config.this);
            }

            cursor= Config.this.database.config.getConfig();

            return null;
        }

        protected void onPostExecute(String result)
        {
            progress.dismiss();

            // Any cursor from an earlier load is closed before the new one is adopted, so at most
            // one stays open.
            if (Config.this.cursor != null && ! Config.this.cursor.isClosed()) {
                Config.this.cursor.close();
            }

            Config.this.cursor = cursor;

            if (cursor != null && cursor.moveToFirst()) {
                // column 0 is skipped; the remaining columns fill the editors in order
                for (int i = 1; i < cursor.getColumnCount(); i++) {

                    // Column i feeds row i-1: column 1 goes to the unit code editor and column 6
                    // to the server address.
                    EditText editor = (EditText) rows[i-1][1];

                    Log.d("Config", "i="+i+", item="+cursor.getString(i)+", editor="+ editor);

                    // Every row's editor was built in onCreate, displayed or not.
                    if(editor!=null)
                    {
                        editor.setText(cursor.getString(i));
                    }

                }
            }

        }

        protected void onPreExecute()
        {
            // A non-cancelable, indeterminate progress dialog stays up until onPostExecute
            // dismisses it.
            progress = ProgressDialog.show(Config.this, "", getText(R.string.carregando_dados), true, false);
        }

    }

    /**
     * Clears all pending sales records behind a progress dialog and confirms with a toast.
     */
    private class DeleteRecordsTask extends AsyncTask<Void,Void,String>
    {

        ProgressDialog progress;

        @Override
        protected String doInBackground(Void... arg0)
        {
            String result = null;

            // With no database yet, result stays null and no toast appears.
            if (database != null) {
                database.sales.clearAll();
                result = "OK";
            }

            return result;
        }

        protected void onPostExecute(String result)
        {
            progress.dismiss();

            if ("OK".equals(result)) {
                Toast.makeText(Config.this, "Registros apagados!!!", Toast.LENGTH_SHORT).show();
            }
        }

        protected void onPreExecute()
        {
            progress = ProgressDialog.show(Config.this, "", "Apagando registros pendentes...", true, false);
        }

    }

    /**
     * Sends one JSON request over a plain TCP socket and shows a toast only when the reply begins
     * with "OK".
     */
    private class UnlockStockTask extends AsyncTask<Void,Void,String>
    {

        ProgressDialog progress;

        /**
         * These are copied from the editors in onPreExecute on the UI thread, because
         * doInBackground runs on a worker thread and must not touch views.
         */
        String unitCode,repCode,warehouseCode,host;

        int port;

        protected String doInBackground(Void... params)
        {
            String result = null;

            // An empty required field skips the network call and returns null, so no toast
            // appears.
            if (unitCode.length() > 0 &&
                    repCode.length() > 0 &&
                    warehouseCode.length() > 0 &&
                    host.length() > 0)
            {

                Socket socket = null;
                DataOutputStream dos = null;
                DataInputStream dis = null;

                try {

                    Log.d("Config", "Abrindo socket...");

                    socket = new Socket(host, port);

                    Log.d("Config", "socket aberto...");

                    dos = new DataOutputStream(socket.getOutputStream());
                    dis = new DataInputStream(socket.getInputStream());

                    // writeUTF sends a two-byte length followed by modified UTF-8, and readUTF
                    // expects the reply in the same framing. The request carries a function name,
                    // the unit code and the representative code.
                    dos.writeUTF(new JSONObject()
                            .put("F", "mvTravaDestravaEstoque")
                            .put("U", unitCode)
                            .put("R", repCode)
                            .put("s", "L")
                            .toString());

                    result = dis.readUTF();

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    result = "ERRO: Host desconhecido";
                    e.printStackTrace();
                    Log.d("Config", "ERRO: Host desconhecido");
                } catch (IOException e) {
                    result = "ERRO: falha de I/O";
                    Log.d("Config", "ERRO: falha de I/O");
                    e.printStackTrace();
                } finally {
                    // The streams are closed before the socket, and each close failure is ignored
                    // so the remaining closes still run.
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (IOException e) {}
                    }
                    if (dis != null ) {
                        try {
                            dis.close();
                        } catch (final IOException e) {}
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {}
                    }
                }

            }

            return result;
        }

        protected void onPostExecute(String result)
        {
            progress.dismiss();
            // Any other reply, including the ERRO strings set above, only closes the progress
            // dialog.
            if (result != null && result.startsWith("OK")) {
                 Toast.makeText(Config.this, "Estoque desbloqueado com sucesso", Toast.LENGTH_SHORT).show();
            }
        }

        protected void onPreExecute()
        {
            progress = ProgressDialog.show(Config.this, "", "Desbloqueando estoque...", true, false);

            // Every editor exists at this point because onCreate built all rows before the menu
            // could be used.
            unitCode = ((EditText) rows[0][1]).getText().toString();
            repCode = ((EditText) rows[1][1]).getText().toString();
            warehouseCode = ((EditText) rows[3][1]).getText().toString();
            host = ((EditText) rows[5][1]).getText().toString();

            // "host:port", falling back to the default port
            if (host.indexOf(':') != -1) {
                // "srv:8080" gives host "srv" and port 8080. A non-numeric port falls back to
                // 7373, as "srv" alone does below.
                String[] tok = host.split(":");
                host = tok[0];
                try {
                    port = Integer.parseInt(tok[1]);
                } catch (final Exception ex) {
                    port = 7373;
                }
            } else {
                port = 7373;
            }
        }

    }

    /**
     * Adapter over rows that builds each row's label-plus-editor layout once and returns that same
     * layout on every later call.
     */
    class ConfigAdapter extends ArrayAdapter
    {

        ConfigAdapter()
        {
            super(Config.this, 0, rows);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Each row keeps its own view and editor; a recycled view of another row is not used.
            if (rows[position][1] == null) {

                TextView label = new TextView(Config.this);
                label.setText(rows[position][0].toString());
                label.setTextAppearance(Config.this,android.R.style.TextAppearance_Medium);

                TextView editor = new EditText(Config.this);
                // Row 5 shows its explicit hint; the others reuse their label as the hint.
                editor.setHint(rows[position][2]!=null ? rows[position][2].toString() : rows[position][0].toString());
                editor.setSingleLine(true);

                LinearLayout layout = new LinearLayout(Config.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(label);
                layout.addView(editor);

                rows[position][1] = editor;
            }

            // The editor's parent is the LinearLayout built above, which is returned as the row
            // view.
            return (View) ((View) rows[position][1]).getParent();
        }
    }

}
