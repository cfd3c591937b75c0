package br.com.selvotor.ss.sig;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe para o Banco de Dados interno do SIG
 */
public class AppDatabase {
    /**
     * One helper is shared by every DAO below, so they all use the same database and close() ends
     * it for all of them.
     */
    private final DatabaseHelper helper;

    public ClientDao clients;
    public ConfigDao config;
    public SaleDao sales;
    public StockDao stock;

    /**
     * Construtor padrao passando o Contexto
     * 
     * @param contexto
     *            Contexto do aplicativo
     * 
     */
    public AppDatabase(final Context contexto) {

        this.helper = new DatabaseHelper(contexto);

        this.clients = new ClientDao(this.helper);

        this.stock = new StockDao(this.helper);

        this.sales = new SaleDao(this.helper);

        this.config = new ConfigDao(this.helper);

    }

    /**
     * Fecha o database
     */
    public void close() {
        this.helper.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(final Context contexto) {

            // The file name and schema version are fixed here. Raising the version number makes
            // onUpgrade run on devices that already have the file.
            super(contexto, "sigpdv.db", null, 9);

            Log.w("SigDatabase", "Abrindo db");

        }

        @Override
        public void onCreate(final SQLiteDatabase db) {

            Log.w("SigDatabase", "Criando db");

            db.execSQL("PRAGMA encoding=\"UTF-8\"");

            // cd is UNIQUE, so a second insert with the same code fails and insert() returns -1.
            db.execSQL("CREATE TABLE clientes(_id INTEGER PRIMARY KEY, cd TEXT UNIQUE, nome TEXT NOT NULL, cd_merc TEXT )");

            db.execSQL("CREATE TABLE estoque(_id INTEGER PRIMARY KEY, cd TEXT UNIQUE, nome TEXT NOT NULL, unidade TEXT NOT NULL, cd_contab TEXT, qtde_ent NUMERIC, qtde_sai NUMERIC, fu TEXT, fo TEXT, fc NUMERIC )");

            // erro is the only nullable column here; it stays empty until setError stores a server
            // message.
            db.execSQL("CREATE TABLE saidas(_id INTEGER PRIMARY KEY, unidade TEXT NOT NULL, representante TEXT NOT NULL, conta_rep TEXT NOT NULL, armazem TEXT NOT NULL, data_hora TEXT NOT NULL, cd_cliente TEXT NOT NULL, cd_merc TEXT, forma_pag TEXT NOT NULL, tipo_pag TEXT NOT NULL, tipo_venda TEXT NOT NULL, erro TEXT NULL )");

            // id_saida links each item to saidas._id. No foreign key is declared, so deletes must
            // remove both sides together.
            db.execSQL("CREATE TABLE saidas_itens(_id INTEGER PRIMARY KEY, id_saida INTEGER NOT NULL, cd_produto TEXT NOT NULL, qtde NUMERIC NOT NULL, pu NUMERIC NOT NULL )");

            // ConfigDao only ever reads or writes the row with _id 1.
            db.execSQL("CREATE TABLE config(_id INTEGER PRIMARY KEY, unidade TEXT NOT NULL, representante TEXT NOT NULL, conta_rep TEXT NOT NULL, armazem TEXT NOT NULL, divisao TEXT NOT NULL, url_srv TEXT NOT NULL )");

        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                              final int newVersion) {

            Log.w("SigDatabase", "Upgrade db");

            // Every upgrade discards all stored data, including unsent sales and the config row,
            // and then recreates the empty schema.
            db.execSQL("DROP TABLE IF EXISTS clientes");

            db.execSQL("DROP TABLE IF EXISTS estoque");

            db.execSQL("DROP TABLE IF EXISTS saidas");

            db.execSQL("DROP TABLE IF EXISTS saidas_itens");

            db.execSQL("DROP TABLE IF EXISTS config");

            this.onCreate(db);

        }

    }

    /**
     * DAO para a classe Cliente
     * 
     */
    static class ClientDao {

        private DatabaseHelper helper;

        /**
         * Construtor padrao passando o ajudante de helper
         * 
         * @param helper
         *            Helper
         */
        ClientDao(final DatabaseHelper helper) {
            this.helper = helper;
        }

        /**
         * Remove todos os clientes cadastrados
         */
        public boolean clear() {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            // With no where clause, every row in the table is removed.
            return db.delete("clientes", null, null) > 0;
        }

        /**
         * Retorna um Cursor com todos os clientes cadastrados
         */
        public Cursor queryAll() {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            return db.query("clientes", new String[] { "_id", "cd", "nome", "cd_merc"}, null, null, null, null, "nome ASC");
        }

        /**
         * Insere um novo cliente
         */
        public long insert(final String cd, final String nome, final String cd_merc) {
            ContentValues cv = new ContentValues();
            cv.put("cd", cd);
            cv.put("nome", nome);
            cv.put("cd_merc", cd_merc);
            SQLiteDatabase db = this.helper.getWritableDatabase();
            // This returns the new row id, or -1 when the insert fails, for example when cd
            // already exists or nome is null.
            return db.insert("clientes", null, cv);
        }
    }

    /**
     * DAO para a classe Estoque
     * 
     */
    static class StockDao {
        private DatabaseHelper helper;

        /**
         * Construtor padrao passando o ajudante de helper
         * 
         * @param helper
         *            Helper
         */
        StockDao(DatabaseHelper helper) {
            this.helper = helper;
        }

        /**
         * Remove todos os itens do estoque
         */
        public boolean clear() {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            return db.delete("estoque", null, null) > 0;
        }

        /**
         * Busca um produto no estoque, retornando um Cursor
         * 
         * @param cd
         *            Codigo do produto a ser buscado
         */
        public Cursor findByCode(String cd) {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            // String.valueOf turns a null code into the text "null", so a null argument searches
            // for that literal code. The joined columns give display text, such as "10 kg" from
            // quantity 10 and unit kg.
            return db.query(true, "estoque", new String[] { "_id", "cd", "nome", "unidade", "cd_contab", "qtde_ent", "qtde_sai", "qtde_ent||' '||unidade AS qtde_ent_unid", "qtde_sai||' '||unidade AS qtde_sai_unid", "fu", "fo", "fc" }, "cd=?", new String[] { String.valueOf(cd) }, null, null, null, null);
        }

        /**
         * Retorna um Cursor com todos os produtos cadastrados
         */
        public Cursor queryWithBalance() {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            // saldo is entries minus exits: with qtde_ent 10 and qtde_sai 3 it is 7, and
            // saldo_unid reads "7 kg" for unit kg. A NULL quantity on either side makes both
            // balance columns NULL.
            return db.query("estoque", new String[] { "_id", "cd", "nome", "unidade", "cd_contab", "qtde_ent", "qtde_sai", "qtde_ent||' '||unidade AS qtde_ent_unid", "qtde_sai||' '||unidade AS qtde_sai_unid", "(qtde_ent-qtde_sai) AS saldo", "(qtde_ent-qtde_sai)||' '||unidade AS saldo_unid", "fu", "fo", "fc" }, null, null, null, null, "nome ASC");
        }

        /**
         * Insere um novo produto
         */
        public long insert(final String cd, final String nome,
                           final String unidade, final String cd_contab,
                           final String qtde_ent, final String qtde_sai,
                           final String fu, final String fo, final String fc) {

            final ContentValues cv = new ContentValues();
            cv.put("cd", cd);
            cv.put("nome", nome);
            cv.put("unidade", unidade);
            cv.put("cd_contab", cd_contab);
            cv.put("qtde_ent", qtde_ent);
            cv.put("qtde_sai", qtde_sai);
            cv.put("fu", fu);
            cv.put("fo", fo);
            cv.put("fc", fc);

            final SQLiteDatabase db = this.helper.getWritableDatabase();
            return db.insert("estoque", null, cv);
        }

        /**
         * Atualiza quatidades no estoque baseado em um JSON
         * 
         * @param pEstoque
         *            JSON com as quatidades para atualizar
         * @throws JSONException
         */
        public void mergeFromJson(final JSONObject pEstoque)
                throws JSONException {
            // A null object is ignored and nothing is written.
            if (pEstoque != null) {
                final SQLiteDatabase db = this.helper.getWritableDatabase();
                try {

                    // All keys are applied in one transaction. A value that is not an object, or
                    // that lacks a field read below, throws JSONException and nothing from this
                    // call is kept.
                    db.beginTransaction();

                    final Iterator<String> keys = pEstoque.keys();

                    while (keys.hasNext()) {

                        final String key = keys.next();

                        final JSONObject valor = pEstoque.getJSONObject(key);

                        final ContentValues cv = new ContentValues();

                        cv.put("qtde_ent", valor.getString("q"));

                        // An existing product only gets its entry quantity replaced by "q"; its
                        // name, unit and exits stay as they are.
                        int rows = db.update("estoque", cv, "cd=?",
                                new String[] { key });

                        // A code not yet in stock becomes a new product, taking its name, unit and
                        // accounting code from "n", "u" and "c" and starting with zero exits.
                        if (rows == 0) {
                            cv.put("cd", key);
                            cv.put("nome", valor.getString("n"));
                            cv.put("unidade", valor.getString("u"));
                            cv.put("cd_contab", valor.getString("c"));
                            cv.put("qtde_ent", valor.getString("q"));
                            cv.put("qtde_sai", "0");
                            db.insert("estoque", null, cv);
                        }

                    }

                    db.setTransactionSuccessful();

                } finally {

                    db.endTransaction();

                }
            }
        }

    }

    /**
     * DAO para a classe Venda
     * 
     */
    static class SaleDao {

        private DatabaseHelper helper;

        /**
         * Inicializa o DAO passando o helper
         * 
         * @param helper
         *            Helper
         */
        SaleDao(final DatabaseHelper helper) {
            this.helper = helper;
        }

        /**
         * Deleta uma venda sem atualizar o estoque
         * 
         * @param id
         *            Id da venda
         */
        public void deleteSale(long id) {
            deleteSaleRestock(id, false);
        }

        /**
         * Deleta uma venda, podendo atualizar o estoque tambem
         * 
         * @param id
         *            Id da venda
         * @param atualizar_estoque
         *            Se verdadeiro, estorna no estoque as quatidades vendidas
         */
        public void deleteSaleRestock(long id, boolean atualizar_estoque) {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            try {
                db.beginTransaction();
                // Items must be read before they are deleted below, because their quantities are
                // what gets taken back from qtde_sai.
                if (atualizar_estoque) {
                    Cursor cur = queryItems(id);
                    if (cur != null && cur.moveToFirst()) {
                        do {
                            String sql = "UPDATE estoque SET qtde_sai = qtde_sai - ? WHERE cd=?";
                            // This reverses the increment made by insertSale, so an item of
                            // quantity 3 lowers qtde_sai by 3. Items whose product is no longer in
                            // stock match no row and are skipped without error.
                            db.execSQL(sql, new Object[] { cur.getString(cur.getColumnIndex("qtde")), cur.getString(cur.getColumnIndex("cd_produto")) });
                        } while (cur.moveToNext());
                    }
                    if (cur != null) cur.close();
                }
                // The sale header and its items are removed in the same transaction, so neither is
                // left without the other.
                db.delete("saidas", "_id=" + id, null);
                db.delete("saidas_itens", "id_saida=" + id, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Limpa todas as vendas registradas
         */
        public void clearAll() {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            try {
                // Both tables are emptied together, and an exception in either rolls back both.
                db.beginTransaction();
                db.delete("saidas", null, null);
                db.delete("saidas_itens", null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Estorna quatidades de saida no estoque
         * 
         * @param cur
         *            Cursor com as quatidades a serem estornadas no estoque
         */
        public void subtractStock(Cursor cur) {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            // A null or empty cursor does nothing. The cursor must contain qtde and cd_produto
            // columns, as the one from queryItems does.
            if (cur != null && cur.moveToFirst()) {
                try {
                    db.beginTransaction();
                    do {
                        String sql = "UPDATE estoque SET qtde_sai = qtde_sai - ? WHERE cd=?";
                        db.execSQL(sql, new Object[] { cur.getString(cur.getColumnIndex("qtde")), cur.getString(cur.getColumnIndex("cd_produto")) });
                    } while (cur.moveToNext());
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }

        /**
         * Retorna a venda baseada no seu id
         * 
         * @param id
         *            Id da venda
         * @return Cursor
         */
        public Cursor findById(long id) {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            return db.query(true, "saidas", new String[] { "_id", "unidade", "representante", "conta_rep", "cd_cliente" }, "_id=" + id, null, null, null, null, null);
        }

        /**
         * Retorna um Cursor com todas as vendas realizadas
         * 
         * @return Cursor
         */
        public Cursor queryAll() {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            return db.query("saidas", new String[] { "_id", "unidade", "representante", "conta_rep", "armazem", "data_hora", "cd_cliente", "cd_merc", "forma_pag", "tipo_pag", "tipo_venda" }, null, null, null, null, null);
        }

        /**
         * Retorna um Cursor com os itens de uma venda
         * 
         * @param pId_saida
         *            Id da venda
         * @return Cursor
         */
        public Cursor queryItems(long pId_saida) {
            SQLiteDatabase db = this.helper.getWritableDatabase();

            final String sql =

                    "SELECT i._id, i.cd_produto,i.qtde, i.pu, e.nome, e.unidade " +
                            "FROM saidas_itens i " +
                            "LEFT JOIN estoque e " +
                            "ON e.cd=i.cd_produto " +
                            "WHERE i.id_saida=" + pId_saida;

            return db.rawQuery(sql, null);
        }

        /**
         * Retorna todas as vendas recentes
         * 
         * @param max_rows
         *            Numero maximo de vendas a serem retornadas
         * @return Cursor
         */
        public Cursor queryRecent(int max_rows) {
            SQLiteDatabase db = this.helper.getWritableDatabase();

            // The total is the sum of qtde*pu over the sale's items with the decimal point turned
            // into a comma, so 12.5 shows as "R$ 12,5"; a sale with no items gets a NULL total.
            // The LEFT JOIN keeps sales whose client code is not in clientes, with a NULL name.
            // Ordering is on the stored text of data_hora, so it is chronological only while that
            // text sorts that way, as ISO dates do.
            final String sql =

                    "SELECT s._id, s._id c, strftime('%d/%m/%Y %H:%M:%S', s.data_hora) d, c.nome n, 0 s, " +
                            "\t'R$ '||REPLACE((SELECT SUM(qtde*pu) FROM saidas_itens i WHERE i.id_saida=s._id), '.', ',') t, " +
                            "s.erro e FROM saidas s " +
                            "LEFT JOIN clientes c ON c.cd=s.cd_cliente " +
                            "ORDER BY s.data_hora DESC " +
                            "LIMIT " + max_rows;

            return db.rawQuery(sql, null);
        }

        /**
         * Conta o numero de vendas de hoje de um cliente
         * 
         * @param cd_cliente
         *            Codigo do cliente
         * @return Quantidade de vendas
         */
        public int countTodayByClient(String cd_cliente) {
            int result = 0;
            SQLiteDatabase db = this.helper.getWritableDatabase();
            // date() needs data_hora in a format SQLite can parse, otherwise the row never
            // matches. date('now') is the current UTC date.
            final String sql = "SELECT COUNT(*) FROM saidas WHERE cd_cliente=? AND date(data_hora) = date('now')";
            // A null client code is bound as the text "null".
            Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(cd_cliente) });
            if (cur != null) {
                if (cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
                cur.close();
            }
            return result;
        }

        /**
         * Insere uma nova venda e seus itens no banco de dados, atualizando o
         * estoque automaticamente
         * 
         * @param unidade
         *            Unidade do representante
         * @param representante
         *            Representante
         * @param conta_rep
         *            Conta do representante
         * @param armazem
         *            Armazem
         * @param data_hora
         *            Data/Hora da venda
         * @param cd_cliente
         *            Codigo do Cliente
         * @param cd_merc
         *            Codigo da segmentacao
         * @param forma_pag
         *            Forma de pagamento
         * @param tipo_pag
         *            Tipo de pagamento
         * @param tipo_venda
         *            Tipo de venda
         * @param itens
         *            Itens da venda
         * @return Id da nova venda (em caso de sucesso), ou -1 em caso de erro
         *         ou de produto nao encontrado no estoque
         */
        public long insertSale(String unidade, String representante,
                               String conta_rep, String armazem, String data_hora,
                               String cd_cliente, String cd_merc, String forma_pag,
                               String tipo_pag, String tipo_venda, SaleItem[] itens) {

            final ContentValues cv = new ContentValues();
            cv.put("unidade", unidade);
            cv.put("representante", representante);
            cv.put("conta_rep", conta_rep);
            cv.put("armazem", armazem);
            cv.put("data_hora", data_hora);
            cv.put("cd_cliente", cd_cliente);
            cv.put("cd_merc", cd_merc);
            cv.put("forma_pag", forma_pag);
            cv.put("tipo_pag", tipo_pag);
            cv.put("tipo_venda", tipo_venda);

            SQLiteDatabase db = this.helper.getWritableDatabase();

            try {
                // Any early return below skips setTransactionSuccessful, so endTransaction rolls
                // back the sale and every item already written.
                db.beginTransaction();

                long venda_id = db.insert("saidas", null, cv);
                if (venda_id == -1) {
                    return -1;
                }
                // A null itens array throws NullPointerException here, and the finally block still
                // ends the transaction without committing. An empty array stores a sale with no
                // items.
                for (SaleItem item: itens) {
                    final ContentValues cv2 = new ContentValues();
                    cv2.put("id_saida", venda_id);
                    cv2.put("cd_produto", item.productCode);
                    cv2.put("qtde", item.quantity);
                    cv2.put("pu", item.unitPrice);

                    long item_id = db.insert("saidas_itens", null, cv2);
                    if (item_id == -1) {
                        return -1;
                    }
                    // Each item adds its quantity to the product's exits; for example, qtde_sai 2
                    // plus quantity 3 becomes 5.
                    String sql = "UPDATE estoque SET qtde_sai = qtde_sai+? WHERE cd=?";
                    db.execSQL(sql, new Object[] { item.quantity, item.productCode });
                    // execSQL reports no row count, so changes() is read to learn whether the
                    // update hit a product. Zero means the code is not in estoque, and the whole
                    // sale is rejected with -1.
                    Cursor cur = db.rawQuery("SELECT changes()", null);
                    if (cur == null || !cur.moveToFirst() || cur.getInt(0) <= 0) {
                        if (cur != null) cur.close();
                        return -1;
                    }
                    cur.close();
                }

                db.setTransactionSuccessful();
                return venda_id;
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Marca uma venda com um erro no servidor
         * 
         * @param pId_venda
         *            Id da venda
         * @param pErro
         *            Erro para ser registrado
         * @return Se foi bem sucedido True, False se houve erro
         */
        public boolean setError(final long pId_venda, final String pErro) {
            final ContentValues cv = new ContentValues();
            cv.put("erro", pErro);
            SQLiteDatabase db = this.helper.getWritableDatabase();
            // This returns false when no sale has that id.
            return db.update("saidas", cv, "_id=" + pId_venda, null) > 0;
        }

    }

    /**
     * DAO Para a classe de configuracoes
     * 
     */
    static class ConfigDao {
        private DatabaseHelper helper;

        /**
         * Inicializa o DAO passando o ajudante de helper
         * 
         * @param helper
         *            Helper
         */
        ConfigDao(DatabaseHelper helper) {
            this.helper = helper;
        }

        /**
         * Pega as configuracoes
         * 
         * @return Cursor
         */
        public Cursor getConfig() {
            final SQLiteDatabase db = this.helper.getWritableDatabase();
            return db.query(true, "config", new String[] { "_id", "unidade", "representante", "conta_rep", "armazem", "divisao", "url_srv" }, "_id= 1", null, null, null, null, null);
        }

        /**
         * Salva as configuracoes
         * 
         * @param unidade
         *          Unidade do representante
         * @param representante
         *          Representante
         * @param conta_rep
         *          Conta do representante
         * @param armazem
         *          Armazem
         * @param divisao
         *          Divisao
         * @param url_srv
         *          Endereco WEB do servico
         * @return
         *          Id da configuracao
         */
        public long saveConfig(final String unidade, final String representante,
                               final String conta_rep, final String armazem,
                               final String divisao, final String url_srv) {
            final ContentValues cv = new ContentValues();
            // The id is fixed at 1 and replace() overwrites that row, so the table holds a single
            // configuration, the one getConfig reads. Any null argument violates NOT NULL, and
            // replace() then returns -1.
            cv.put("_id", 1);
            cv.put("unidade", unidade);
            cv.put("representante", representante);
            cv.put("conta_rep", conta_rep);
            cv.put("armazem", armazem);
            cv.put("divisao", divisao);
            cv.put("url_srv", url_srv);

            final SQLiteDatabase db = this.helper.getWritableDatabase();
            return db.replace("config", null, cv);
        }
    }

    /**
     * Quantity and price are kept as text and bound as strings. The NUMERIC affinity of qtde and
     * pu turns numeric text into numbers when stored.
     */
    static class SaleItem {
        String productCode;
        String quantity;
        String unitPrice;

        SaleItem(String productCode, String quantity, String unitPrice) {
            this.productCode = productCode;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
        }
    }

}
