/*
 * Lists sales orders either from the local database or from a remote server chosen by the spinner,
 * and lets the user detail, edit or cancel one through a context menu. Selecting a spinner entry
 * resets the paging offset and starts CarregarPedidos, which fills the list and, for the remote
 * source, loads the terminal configuration fields that DetalharPedido and CancelarPedido later
 * reuse. So a remote detail or cancel only works after at least one remote load has run. Remote
 * calls open one socket per request, send a JSON command with writeUTF and read the reply with
 * readUTF. Edits and successful cancels trigger a reload that keeps the same number of rows.
 */
package br.com.selvotor.ss.sig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GerenciarPedidos extends ListActivity {
	
	/**
	 * Text for the dialog with id 1; it is set just before showDialog and read again in
	 * onPrepareDialog.
	 */
	String mensagem;
	
	/**
	 * Built once by the first DetalharPedido and then reused, so only its title and list adapter
	 * change on later runs.
	 */
	Dialog detalheDialog;
	
	Dialog cancelarDialog;
	
	Spinner bancoSpinner;
	
	ListView listViewDetalhe;
	
	/**
	 * Cursor behind the current list adapter, kept so it can be closed when a new load replaces it
	 * or the activity is destroyed.
	 */
	Cursor pedidoCursor;
	
	//Configuracao
	String unidade,representante,armazem,contaRep,servidor;
	/**
	 * Defaults to 7373 when the server text has no port or the port cannot be parsed.
	 */
	int porta;
	
	/**
	 * Number of rows already requested; each load adds 10, so the server gets 10 + offset and the
	 * local query gets the increased value. Example: first load asks for 10 (offset becomes 10),
	 * "more" asks for 20 (offset becomes 20).
	 */
	int offset;
	
	AppDatabase database;
	
	/**
	 * Uses the managed dialog with id 1; because Android creates it only once, onPrepareDialog
	 * refreshes the message on each later call.
	 */
	public void exibirErro( String msg ){
		mensagem = msg;
		showDialog( 1 );
	}
	
	//Confirmação de cancelamento do pedido
	public void confirmarCancelamento( int position ){
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListAdapter();
		if ( adapter != null ){
			Cursor pedido = (Cursor)adapter.getItem( position );
			// An "s" value of "1" marks a cancelled order, the same test that paints the row red
			// in the list.
			if ( "1".equals( pedido.getString( pedido.getColumnIndex( "s" ) ) ) ){
				exibirErro( "Esse item já esta cancelado" );
				return;
			}
			if ( cancelarDialog != null )
				cancelarDialog.dismiss();
			cancelarDialog = new AlertDialog.Builder(GerenciarPedidos.this)
	            .setIcon( android.R.drawable.ic_dialog_alert )
	            .setTitle( "Pedido " + pedido.getString( 1 ))
	            .setMessage( "Cancelar esse pedido ?" )
	            .setCancelable( true )
	            .setPositiveButton( android.R.string.ok , new DialogInterface.OnClickListener() {
	                public void onClick( DialogInterface dialog, int whichButton ){
	                	// The second argument is "RX" when spinner position 1 (the remote source)
	                	// is selected and null otherwise; CancelarPedido branches on it.
	                	new CancelarPedido().execute( pedido.getString( 1 ) , bancoSpinner.getSelectedItemPosition() == 1 ? "RX" : null );
	            	}
	            })
	           .setNegativeButton( android.R.string.cancel , null )
	           .create();
			cancelarDialog.show();
		}
	}
	
	//Acessa os itens do pedido e apresenta na tela
	public void detalharPedido( int position ){
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListAdapter();
		if ( adapter != null ){
			Cursor pedido = (Cursor)adapter.getItem( position );
			// Column 1 holds the order code; in the remote cursor this is column "c".
			new DetalharPedido().execute( pedido.getString( 1 ) , bancoSpinner.getSelectedItemPosition() == 1 ? "RX" : null );
		}
	}
	
	//Redireciona para a tela de edição de pedido
	public void editarPedido( int position ){
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListAdapter();
		if ( adapter != null ){
			Cursor pedido = (Cursor)adapter.getItem( position );
			String codigo = pedido.getString( 1 );
			Intent it = new Intent( this , Vendas.class );
	        it.putExtra("cod" , codigo);
	        // Request code 100 is matched in onActivityResult to reload the list after editing.
	        startActivityForResult( it , 100 );
		}
	}
	
	protected void onActivityResult( int requestCode, int resultCode,  Intent data) {
		if (requestCode == 100) {
			// Steps the offset back by 10 because CarregarPedidos adds 10 again, so the reload
			// returns the same number of rows shown before. With offset 20 the reload asks for 20
			// rows and ends at 20 again.
			if ( offset >= 10 )
				offset -= 10;
			// Autoboxing true yields Boolean.TRUE, which is what doInBackground compares against
			// by identity.
			new CarregarPedidos().execute( bancoSpinner.getSelectedItemPosition() == 1 );
		} else
			super.onActivityResult(requestCode, resultCode, data);		
	}
	
	//Click no item
	@Override
	public boolean onContextItemSelected( MenuItem item ){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Item ids match those added in onCreateContextMenu: 1 detail, 2 cancel, 3 edit.
		switch (item.getItemId()){
		case 1:
			detalharPedido( info.position );
			break;
		case 2:
			confirmarCancelamento( info.position );
			break;
		case 3:
			editarPedido( info.position );
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ){
        super.onCreate(savedInstanceState);
        setContentView( R.layout.cancelar_pedidos_list );
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource( this, R.array.banco_dados_array, android.R.layout.simple_spinner_item );
		spinnerAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		bancoSpinner = findViewById( R.id.spinner1 );
		bancoSpinner.setAdapter( spinnerAdapter );
		bancoSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected( AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId ){
				// Switching source restarts paging, so the first load after a selection asks for
				// 10 rows.
				offset = 0;
				new CarregarPedidos().execute( selectedItemPosition == 1 );
			}
			@Override
			public void onNothingSelected( AdapterView<?> parent ){
				//nada pra fazer
			}
		});
		// Without this registration a long press would not open the detail/edit/cancel menu.
		registerForContextMenu( getListView() );
    }
	
	//Montando o menu do item da lista
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		menu.setHeaderTitle("Pedido");
		menu.add( 0 , 1 , 0 , "Detalhar" );
	    // All items share order 0, so they appear in insertion order: detail, edit, cancel, even
	    // though edit has id 3.
	    menu.add( 0 , 3 , 0 , "Editar" );
	    menu.add( 0 , 2 , 0 , "Cancelar" );
	}
	
	//Gerenciando o dialogo
	@Override
	protected Dialog onCreateDialog(int id){
		switch ( id ){
			case 1:
				return new AlertDialog.Builder( GerenciarPedidos.this )
	            .setMessage( mensagem )
	            .setIcon( android.R.drawable.ic_dialog_alert )
	            .setTitle( R.string.sigpdv_titulo )
	            .setCancelable( true)
	            .setNeutralButton( "OK" , new DialogInterface.OnClickListener(){
	                @Override
					public void onClick( DialogInterface dialog, int which ){
	                	dialog.dismiss();
	            	}
	            })
	           .create();
		}
		return null;
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ){
		super.onCreateOptionsMenu( menu );
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gerenciar_pedidos, menu);
        return true;
	}
	
	@Override
	protected void onDestroy(){
		if ( detalheDialog != null )
			detalheDialog.dismiss();
		if ( cancelarDialog != null )
			cancelarDialog.dismiss();
		// The list's cursor is owned here, so it is closed on destroy along with the database
		// opened lazily by CarregarPedidos.
		if ( pedidoCursor != null && !pedidoCursor.isClosed() )
			pedidoCursor.close();
		if ( database != null )
			database.close();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		switch ( item.getItemId() ){
	        case R.id.menu_busca_mais:
	        	// Does not reset the offset, so each press asks for 10 more rows than the previous
	        	// load.
	        	new CarregarPedidos().execute( bancoSpinner.getSelectedItemPosition() == 1 );
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	//preparar dialogo
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		switch ( id ){
			case 1:
				((AlertDialog)dialog).setMessage( mensagem );
				break;
		}
		super.onPrepareDialog (id, dialog);
	}
	
	//////////////////////////////////////
	// Carregar pedidos
	private class CarregarPedidos extends AsyncTask<Boolean, Void , String> {
		ProgressDialog progressDialog;
		Cursor resultCursor;
		
        @Override
        protected String doInBackground( Boolean... params ){
        	// The database is opened here on first use; DetalharPedido returns early if this has
        	// not happened yet.
        	if ( database == null )
        		database = new AppDatabase( GerenciarPedidos.this );
        	if ( params != null ){
        		// Identity comparison with Boolean.TRUE; autoboxed true values from execute
        		// satisfy it.
        		if ( params.length > 0 && params[0] == Boolean.TRUE ){
        			//Carregar configuracao do TERMINAL e seus parametros de comunicação
					Cursor config = database.config.getConfig();
					if ( config != null ){
						// Only the first config row is read; columns 1, 2, 3, 4 and 6 feed unit,
						// representative, account, warehouse and server.
						if ( config.moveToNext() ){
							unidade = config.getString( 1 );
							representante = config.getString( 2 );
							contaRep = config.getString( 3 );
							armazem = config.getString( 4 );
							servidor = config.getString( 6 );
							if ( servidor.indexOf( ':' ) != -1 ){
								String[] item = servidor.split( ":" );
								servidor = item[0];
								try{
									porta = Integer.parseInt( item[1] );
								} catch ( Exception e ){
									porta = 7373;
								}
							} else
								porta = 7373;
						}
						config.close();
					}
					// contaRep is not checked here, so a missing account still lets the request go
					// out with a null "P".
					if ( servidor == null || servidor.length() <= 0 ||
							unidade == null || unidade.length() <=0 ||
							representante == null || representante.length() <=0 ||
							armazem == null || armazem.length() <= 0 ){
						return "Parametros de configuração não definido";
					}
					Socket socket = null;
		        	DataOutputStream outStream = null;
		        	DataInputStream inStream = null;
		        	try{
		        		socket = new Socket( servidor , porta );
		        		outStream = new DataOutputStream( socket.getOutputStream() );
		        		inStream = new DataInputStream( socket.getInputStream() );
		        		JSONObject msgCmd = new JSONObject();
		        		// "T" carries the total rows wanted, 10 plus rows already loaded, so each
		        		// remote load fetches the whole list again rather than only the next page.
		        		String pedidosMsg = msgCmd.put( "F" , "mvPegaPedidos" ).put( "U" , unidade ).put( "R" , representante ).put( "A" , armazem ).put( "P" , contaRep ).put( "T" , (10 + offset ) ).toString();
		            	outStream.writeUTF( pedidosMsg );
		            	// readUTF expects the reply framed with a two-byte length prefix, the same
		            	// framing writeUTF used for the request.
		            	JSONArray retorno = new JSONArray( inStream.readUTF() );
		            	MatrixCursor pedidos = new MatrixCursor( new String[]{ "_id" , "c" , "d" , "n" , "t" , "s" , "e" } );
		            	for ( int i = 0; i < retorno.length(); i++ ){
		            		JSONObject obj = retorno.getJSONObject( i );
		            		// Row position is used as _id since the adapter needs that column;
		            		// column "e" is always empty and feeds text5.
		            		pedidos.addRow( new Object[]{ new Long( i ), obj.getString( "c" ) , obj.getString( "d" ) , obj.getString( "n" ) , obj.getString( "t" ) , obj.getString( "s" ) , "" });
		            	}
		            	resultCursor = pedidos;
		            	// Incremented only after a successful parse, so a failed remote load
		            	// leaves the offset unchanged.
		            	offset += 10;
		        	} catch ( UnknownHostException e ){
		        		// On any error resultCursor stays null, so onPostExecute sets an adapter
		        		// with no cursor and the list shows no rows.
		        		return "ERRO: Host desconhecido " + servidor;
		        	} catch ( IOException e ){
		        		return "ERRO: falha de I/O";
		        	} catch ( JSONException e ){
		        		e.printStackTrace();
		        		return "Falha na recepção";
		        	} finally {
		        		if ( outStream != null )
		        			try{ outStream.close(); } catch ( IOException e ){}
		        		if ( inStream != null )
		        			try{ inStream.close(); } catch ( IOException e ){}
		        		if ( socket != null )
		        			try{ socket.close(); } catch ( IOException e ){}
		        	}
					return "OK";
        		}
        	}
        	offset += 10;
        	// Local path: the offset is raised first, so the first local load passes 10.
        	resultCursor = database.sales.queryRecent( offset );
        	return null;
        }
        
        @Override
        protected void onPreExecute(){
        	//inicia a barra de progresso na activity para deixar o usuario esperar
			progressDialog = ProgressDialog.show( GerenciarPedidos.this , "" , "Carregando registros..." , true ,false );
	    }
        
        @Override
        protected void onPostExecute( String resultado ){
        	//exibindo interatividade com o usuario
        	progressDialog.dismiss();
        	// A null result means a local load, which shows neither a toast nor an error.
        	if ( resultado != null ){
				if( "OK".equals( resultado ))
					Toast.makeText( GerenciarPedidos.this , "Registros carregados", Toast.LENGTH_SHORT).show();
				else
					exibirErro( resultado );
			}
			SimpleCursorAdapter adapter =  new SimpleCursorAdapter( GerenciarPedidos.this, R.layout.cancelar_pedidos_list_item , resultCursor , new String[]{ "c" , "t" , "d" , "n" , "e" } , new int[]{ R.id.text1 , R.id.text2 , R.id.text3 , R.id.text4 , R.id.text5 }){
				@Override
				public View getView( int position, View convertView, ViewGroup parent ){
					View v =  super.getView( position, convertView , parent );
					if ( v != null ){
						// The five TextViews are cached in the row's tag on first use so recycled
						// rows skip the findViewById calls.
						TextView[] child = (TextView[])v.getTag();
						if ( child == null ){
							child = new TextView[5];
							child[0] = v.findViewById( R.id.text1 );
							child[1] = v.findViewById( R.id.text2 );
							child[2] = v.findViewById( R.id.text3 );
							child[3] = v.findViewById( R.id.text4 );
							child[4] = v.findViewById( R.id.text5 );
							v.setTag( child );
						}
						Cursor pedido = (Cursor)getItem( position );
						// Colors are set in both branches because rows are recycled; a red row
						// reused for an active order would otherwise stay red. text5 is never
						// recolored.
						if ( "1".equals( pedido.getString( pedido.getColumnIndex( "s" ) ) ) ){
							child[0].setTextColor( Color.RED );
							child[1].setTextColor( Color.RED );
							child[2].setTextColor( Color.RED );
							child[3].setTextColor( Color.RED );
						} else {
							child[0].setTextColor( Color.BLACK );
							child[1].setTextColor( Color.BLACK );
							child[2].setTextColor( Color.BLACK );
							child[3].setTextColor( Color.BLACK );
						}
					}
					return v;
				}
			};
			// The new adapter is installed before the old cursor is closed, so the list never
			// holds a closed cursor.
			setListAdapter( adapter );
			//fechar cursor se já foi usado
			if ( pedidoCursor != null && !pedidoCursor.isClosed() )
				pedidoCursor.close();
			pedidoCursor = resultCursor;
        }
	}
	
	//////////////////////////////////////
	// Detalhar pedido
	private class DetalharPedido extends AsyncTask<String, Void , String> {
		ProgressDialog progressDialog;
		/**
		 * Filled on the background thread and read in onPostExecute; a new task instance is
		 * created for each detail, so the list starts empty each time.
		 */
		ArrayList<HashMap<String,String>> itens = new ArrayList<HashMap<String,String>>();
		String codigo;
		
        @Override
        protected String doInBackground( String... values ){
        	if ( database == null )
        		return null;
        	Cursor result = null;
        	codigo = values[0];
        	if ( values.length > 1 && "RX".equals( values[1] )){
				// Relies on configuration loaded by an earlier remote CarregarPedidos.
				if ( servidor == null || servidor.length() <= 0 || unidade == null || unidade.length() <=0 || representante == null || representante.length() <=0 || armazem == null || armazem.length() <= 0 )
					return "Parametros de configuração não definido";
				Socket socket = null;
	        	DataOutputStream outStream = null;
	        	DataInputStream inStream = null;
	        	try{
	        		socket = new Socket( servidor , porta );
	        		outStream = new DataOutputStream( socket.getOutputStream() );
	        		inStream = new DataInputStream( socket.getInputStream() );
	        		JSONObject msgCmd = new JSONObject();
	        		String pedidosMsg = msgCmd.put( "F" , "mvPegaPedidoItens" ).put( "c" , codigo ).toString();
	            	outStream.writeUTF( pedidosMsg );
	            	JSONArray retorno = new JSONArray( inStream.readUTF() );
	            	result = new MatrixCursor( new String[]{ "_id" , "cd_produto" , "nome" , "unidade" , "qtde" , "pu" } );
	            	for ( int i = 0; i < retorno.length(); i++ ){
	            		JSONObject obj = retorno.getJSONObject( i );
	            		((MatrixCursor)result).addRow( new Object[]{ new Long( i ), obj.getString( "c" ) , obj.getString( "n" ) , obj.getString( "u" ) , obj.getString( "q" ) , obj.getString( "p" ) });
	            	}
	        	} catch ( UnknownHostException e ){
	        		return "ERRO: Host desconhecido " + servidor;
	        	} catch ( IOException e ){
	        		return "ERRO: falha de I/O";
	        	} catch ( JSONException e ){
	        		return "Falha na recepção";
	        	} finally {
	        		if ( outStream != null )
	        			try{ outStream.close(); } catch ( IOException e ){}
	        		if ( inStream != null )
	        			try{ inStream.close(); } catch ( IOException e ){}
	        		if ( socket != null )
	        			try{ socket.close(); } catch ( IOException e ){}
	        	}
        	} else
        		result = database.sales.queryItems( Integer.parseInt( codigo ));
        	//tratando resultado
			if ( result != null ){
				float total,saldo;
				CharSequence real;
				HashMap<String, String> linha;
				if ( result.moveToFirst()){
					String saldoStr,totalStr;
					do{
						linha = new HashMap<String, String>();
						linha.put( "nome" , result.getString( result.getColumnIndex( "nome" )));
						// Whole quantities lose the ".0" suffix: "3" parses to 3.0, String.valueOf
						// gives "3.0", and the split drops it to "3"; "2.5" stays "2.5".
						saldo = Float.parseFloat( result.getString( result.getColumnIndex( "qtde")));
						saldoStr = String.valueOf( saldo );
						String[] split = saldoStr.split( "\\." );
						if ( split.length == 2 && "0".equals( split[1] ))
							saldoStr = String.valueOf( (long)saldo );
						saldo = Float.parseFloat( result.getString( result.getColumnIndex( "pu")));
						real = getText( R.string.real );
						// Format "%02.02f" always prints two decimals, e.g. 1.5 becomes "1.50".
						totalStr = String.format( "%02.02f" , saldo );
						total = saldo * Float.parseFloat( result.getString( result.getColumnIndex( "qtde")));
						// Builds text such as "3 UN x " + real + "1.50 ........ " + real + "4.50",
						// where real is the R.string.real text and the last number is price times
						// quantity (1.5 × 3 = 4.50).
						saldoStr += " " + result.getString( result.getColumnIndex( "unidade")) + " x " + real + totalStr + " ........ " + real + String.format( "%02.02f" , total );
						linha.put( "saldo_unid" , saldoStr );
						itens.add( linha );
					} while ( result.moveToNext());
				}
				result.close();
			}
        	return null;
        }
        
        @Override
        protected void onPreExecute(){
			progressDialog = ProgressDialog.show( GerenciarPedidos.this , "" , "Detalhando pedido..." , true , false );
	    }
        
        @Override
        protected void onPostExecute( String resultado ){
        	progressDialog.dismiss();
        	// An error still opens the dialog afterwards, with whatever items were collected
        	// before the failure.
        	if ( resultado != null && !"OK".equals( resultado ))
				exibirErro( resultado );
			SimpleAdapter adapter = new SimpleAdapter( GerenciarPedidos.this , itens , R.layout.vendas_list_item , new String[] { "nome" , "saldo_unid" } , new int[]{ R.id.text1 , R.id.text2 });
			if ( detalheDialog == null ){
				listViewDetalhe = new ListView( GerenciarPedidos.this );
				listViewDetalhe.setAdapter( adapter );
				detalheDialog = new AlertDialog.Builder(GerenciarPedidos.this)
	            .setIcon( android.R.drawable.ic_dialog_info )
	            .setTitle( "Pedido " + codigo )
	            .setCancelable( true)
	            .setNeutralButton( "OK" , new DialogInterface.OnClickListener() {
	                public void onClick( DialogInterface dialog, int whichButton ){
	                	dialog.dismiss();
	            	}
	            })
	           .setView( listViewDetalhe )
	           .create();
			} else {
				detalheDialog.setTitle( "Pedido " + codigo );
				listViewDetalhe.setAdapter( adapter );
			}
			detalheDialog.show();
        }
	}
	
	//////////////////////////////////////
	// cancelar pedido
	private class CancelarPedido extends AsyncTask<String, Void , String> {
		ProgressDialog progressDialog;
		
        @Override
        protected String doInBackground( String... values ){
        	String codigo = values[0];
        	Cursor pedidoItens = null;
        	// The items are fetched before the cancel request so they are still available for the
        	// stock step after the order is cancelled.
        	if ( values.length > 1 && "RX".equals( values[1] )){
				if ( servidor == null || servidor.length() <= 0 || unidade == null || unidade.length() <=0 || representante == null || representante.length() <=0 || armazem == null || armazem.length() <= 0 )
					return "Parametros de configuraçãoo não definido";
				Socket socket = null;
	        	DataOutputStream outStream = null;
	        	DataInputStream inStream = null;
	        	try{
	        		socket = new Socket( servidor , porta );
	        		outStream = new DataOutputStream( socket.getOutputStream() );
	        		inStream = new DataInputStream( socket.getInputStream() );
	        		JSONObject msgCmd = new JSONObject();
	        		String pedidosMsg = msgCmd.put( "F" , "mvPegaPedidoItens" ).put( "c" , codigo ).toString();
	            	outStream.writeUTF( pedidosMsg );
	            	JSONArray retorno = new JSONArray( inStream.readUTF() );
	            	pedidoItens = new MatrixCursor( new String[]{ "_id" , "cd_produto" , "nome" , "unidade" , "qtde" , "pu" } );
	            	for ( int i = 0; i < retorno.length(); i++ ){
	            		JSONObject obj = retorno.getJSONObject( i );
	            		((MatrixCursor)pedidoItens).addRow( new Object[]{ new Long( i ), obj.getString( "c" ) , obj.getString( "n" ) , obj.getString( "u" ) , obj.getString( "q" ) , obj.getString( "p" ) });
	            	}
	        	} catch ( UnknownHostException e ){
	        		return "ERRO: Host desconhecido " + servidor;
	        	} catch ( IOException e ){
	        		return "ERRO: falha de I/O";
	        	} catch ( JSONException e ){
	        		return "Falha na recepção";
	        	} finally {
	        		if ( outStream != null )
	        			try{ outStream.close(); } catch ( IOException e ){}
	        		if ( inStream != null )
	        			try{ inStream.close(); } catch ( IOException e ){}
	        		if ( socket != null )
	        			try{ socket.close(); } catch ( IOException e ){}
	        	}
        	} else
        		pedidoItens = database.sales.queryItems( Integer.parseInt( codigo ));
        	// A failed item fetch stops the cancel before the server or the stock is touched.
        	if ( pedidoItens == null )
        		return "Falha pegando itens desse pedido";
        	if ( values.length > 1 && "RX".equals( values[1] )){
        		if ( servidor == null || servidor.length() <= 0 || unidade == null || unidade.length() <=0 || representante == null || representante.length() <=0 || armazem == null || armazem.length() <= 0 )
					return "Parametros de configuração não definido";
        		Socket socket = null;
	        	DataOutputStream outStream = null;
	        	DataInputStream inStream = null;
	        	try{
	        		socket = new Socket( servidor , porta );
	        		outStream = new DataOutputStream( socket.getOutputStream() );
	        		inStream = new DataInputStream( socket.getInputStream() );
	        		JSONObject msgCmd = new JSONObject();
	        		String pedidosMsg = msgCmd.put( "F" , "mvCancelaPedido" ).put( "c" , codigo ).toString();
	            	outStream.writeUTF( pedidosMsg );
	            	String retorno = inStream.readUTF();
	            	// Any reply not starting with "OK" is treated as failure, and the stock step
	            	// is skipped.
	            	if ( retorno == null  || retorno.length() <= 0 || !retorno.startsWith( "OK" ))
	            		return "Falha cancelando pedido";
	        	} catch ( UnknownHostException e ){
	        		return "ERRO: Host desconhecido " + servidor;
	        	} catch ( IOException e ){
	        		return "ERRO: falha de I/O";
	        	} catch ( JSONException e ){
	        		return "Falha na recepção";
	        	} finally {
	        		if ( outStream != null )
	        			try{ outStream.close(); } catch ( IOException e ){}
	        		if ( inStream != null )
	        			try{ inStream.close(); } catch ( IOException e ){}
	        		if ( socket != null )
	        			try{ socket.close(); } catch ( IOException e ){}
	        	}
        	}
        	// Runs for both sources, after the remote cancel has succeeded or directly for a local
        	// order.
        	database.sales.subtractStock( pedidoItens );
        	pedidoItens.close();
			//somente para pedidos locais
			if ( !"RX".equals( values[1] ))
				database.sales.deleteSale( Long.parseLong( codigo ));
        	return "OK";
        }
        
        @Override
        protected void onPreExecute(){
			progressDialog = ProgressDialog.show( GerenciarPedidos.this , "" , "Cancelando pedido..." , true ,false );
	    }
        
        @Override
        protected void onPostExecute( String resultado ){
        	progressDialog.dismiss();
        	if ( resultado == null || "OK".equals( resultado )){
    			// Same offset step-back as onActivityResult, so the reload keeps the current row
    			// count and shows the cancelled order's new state.
    			if ( offset >= 10 )
    				offset -=10;
    			new CarregarPedidos().execute( bancoSpinner.getSelectedItemPosition() == 1 );
			} else
				exibirErro( resultado );
        }
	}
	
}
