package com.belmetor.carteradigital;

import Fragments.Anuncios;
import Fragments.Categorias;
import Fragments.ClientesCercanos;
import Fragments.Gestion;
import Fragments.HomeContentMain;
import Fragments.VerInfoCliente;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.Func_Proyect;
import com.belmetor.carteradigital.libs.InteractiveZone;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.cast.LoadingMSG;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.conf.ParamToolBar;
import com.belmetor.carteradigital.libs.dataDB.conf.ToolBarExt;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.dataDB.processModel.Anuncio;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoByAnuncio;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoByReport;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoCliente;
import com.belmetor.carteradigital.libs.dataDB.processModel.Report;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseCountAnuncio;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseReport;
import com.belmetor.carteradigital.libs.dataDB.responses.ResponseSession;
import com.belmetor.carteradigital.libs.gson_Object;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	public static           boolean         debug       = true;
	private                 String          alias       = "";
	public           static ProgressDialog  PD;
	private          static Context         PDContext;
	private          static LoadingMSG      l;
	private          static boolean         lastTypeLoading   = true;
	
	private ListenerAnuncios LCountAnuncio;
	
	public Data    data;
	public Context context;
	public Usuario u;
	
	
	private Listener3      Onload;
	private Listener2      LSession;
	private TextView       pass;
	private int            typeLoading;
	private int            error;
	
	
	private ListenerReporte LReporte;

	
	public void getCountAnuncios(ListenerAnuncios LAnuncios) {
		LCountAnuncio = LAnuncios;
		if (checkVPN(context)) {
			InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
				@Override public void onEvent(LinearLayout View) {
					InfoByAnuncio infoByAnuncio = new InfoByAnuncio();
					infoByAnuncio.action = new ConfApp().getConf().anunciosAction;
					new Data(context).getCountAnuncios(infoByAnuncio, new DB.Listener() {
						@Override public void onLoad(Object object) {
						}
						
						@Override public void onFinished(Object object) {
							ResponseCountAnuncio responseCountAnuncio = (ResponseCountAnuncio) object;
							if (responseCountAnuncio.error == Data.TypeError.SinError.getValue()) {
								if (LCountAnuncio != null)
									LCountAnuncio.onCount(responseCountAnuncio.newAnuncios);
								// The listener is cleared after success or a non-session error, so
								// each request reports once. A SinSession response keeps it, and
								// the retry passes it on.
								LCountAnuncio = null;
							} else if (responseCountAnuncio.error == Data.TypeError.SinSession.getValue()) {
								checkSession(false, new Listener2() {
									@Override public void onAction() {
										getCountAnuncios(LCountAnuncio);
									}
								});
							} else {
								if (LCountAnuncio != null)
									LCountAnuncio.onError(responseCountAnuncio.error);
								LCountAnuncio = null;
							}
						}
						
						@Override public void onProgress(int progress) {
						}
					});
				}
			});
		}
	}
	
	
	private void requestReporte(final String fecha) {
		if (!PD.isShowing())
			startAnimating();
		InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
			@Override public void onEvent(LinearLayout View) {
				callGetReportes(fecha);
			}
		});
	}
	
	private Integer idCredito;
	private void callGetReportes(final String fecha) {
		Usuario usuario = new Usuario().getUsuario();
		InfoByReport infoByReport = new InfoByReport();
		infoByReport.idCredito = Gestion.c.idCredito;
		// The credit id is kept in a field so the response stores and reports the tables for the
		// credit that was requested. It is cleared once they are delivered.
		idCredito = infoByReport.idCredito;
		infoByReport.idCliente = Gestion.c.idCliente;
		infoByReport.idGestor = usuario.idGestor;
		infoByReport.sessionid = usuario.token;
		infoByReport.fecha = fecha;
		infoByReport.action = new ConfApp().getConf().reporteExtendAction;
		
		new Data(context).getReportes(infoByReport, new DB.Listener() {
			@Override public void onLoad(Object object) {
			}
			
			@Override public void onFinished(Object object) {
				stopAnimating();
				ResponseReport response = (ResponseReport) object;
				if (response.error == Data.TypeError.SinError.getValue()) {
					// A report list opens the chooser. Otherwise extended tables are cached as
					// JSON on the client record (table_ext) before the listener is told.
					if (response.data != null) {
						popupReporte(response.data);
					} else if (response.tables != null && idCredito != null) {
						CarteraClientes cc = new CarteraClientes().getCC(idCredito, 1);
						cc.table_ext = new Gson().toJson(response.tables);
						cc.update();
						if (LReporte != null)
							LReporte.onAction(idCredito, response.tables);
						idCredito = null;
						LReporte = null;
					}
					setTypeLoading(0);
				} else if (response.error == Data.TypeError.SinSession.getValue()) {
					checkSession(false, new Listener2() {
						@Override public void onAction() {
							requestReporte(fecha);
						}
					});
				} else if (response.error == Data.TypeError.Html.getValue()) {
					showHTML(response.message);
					setTypeLoading(0);
				} else if (response.error == Data.TypeError.ServidorNoResponde.getValue()) {
					setTypeLoading(0);
				} else {
					showMessege(response.message);
					setTypeLoading(0);
				}
			}
			
			@Override public void onProgress(int progress) {
			}
		});
	}
	
	
	private void noSync(boolean ponderado, boolean otros) {
		Func_Proyect func_proyect = new Func_Proyect();
		// Categories are revalued even when no Onload listener is set. The listener is notified
		// once and then cleared.
		func_proyect.reValueCate(ponderado, otros);
		if (Onload == null)
			return;
		Onload.noSync();
		Onload = null;
	}
	
	private void rutaOk() {
		u._ruta = 2;
		u.update();
		goToFragement(new HomeContentMain());
	}
	
	
	private void popupReporte(final List<Report> reportes) {
		Report report = new Report();
		report.createSpinner(reportes, R.id.spnReporte, R.layout.default_spinner, R.layout.default_drop_down, "nombre", new Execute.Listener() {
			@Override public void onChange(Object object) {
				Report selected = (Report) object;
				openIntent(selected.url);
			}
		}).setPrompt("Reportes").setHint("Reportes").setColorHint(getResources().getColor(R.color.grey_400)).spinner.performClick();
	}
	
	
	private CarteraClientes cc;
	private ToolBarExt      tbe;
	
	private void getUDT(ToolBarExt toolBarExt) {
		this.tbe = toolBarExt;
		if (checkVPN(context)) {
			startAnimating();
			InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
				@Override
				public void onEvent(LinearLayout View) {
					callConsultaTercero_UDT();
				}
			});
		}
	}
	
	private void callConsultaTercero_UDT() {
		JsonObject jsonObject = new JsonObject();
		// Extra parameters are sent unchanged, under their own names.
		for (ParamToolBar p : tbe.extra)
			jsonObject.addProperty(p.name, p.value);
		String valor;
		// Each key parameter is sent under its alias. The client value comes first, and the user's
		// value is used only when the client has none.
		for (ParamToolBar p : tbe.key) {
			valor = cc.findValue(p.name, true);
			if (valor.equals(""))
				valor = u.findValue(p.name);
			jsonObject.addProperty(p.alias, valor);
		}
		
		new Data(context).consultaTercero_O(jsonObject, new DB.Listener() {
			@Override
			public void onLoad(Object object) {
				messageSync(object, context);
			}
			
			@Override
			public void onFinished(Object object) {
				gson_Object response = new gson_Object(object);
				if (response.getInt("error") == Data.TypeError.SinError.getValue()) {
					UDT(response);
					stopAnimating();
					goToFragement(new VerInfoCliente());
				} else if (response.getInt("error") == Data.TypeError.Html.getValue()) {
					stopAnimating();
					showHTML(response.getString("message"));
				} else if (response.getInt("error") == Data.TypeError.SinSession.getValue()) {
					checkSession(true, new Listener2() {
						@Override public void onAction() {
							getUDT(tbe);
						}
					});
				} else {
					stopAnimating();
					showMessege(response.getString("message"));
				}
				
			}
			
			@Override
			public void onProgress(int i) {
				// No aplica
			}
		});
	}
	
	private void UDT(gson_Object response) {
		List<InfoCliente> infoClientes = cc.getExtra();
		String valor; boolean isNew;
		for (ParamToolBar r : tbe.response) {
			valor = findValue(r.path, response);
			// The first response path that yields "" stops the loop, so later entries in
			// tbe.response are not stored.
			if (valor.equals(""))
				break;
			// When cc has no value for the alias outside its extra list, the value goes into the
			// extra list: an entry with the same alias is overwritten, otherwise one is appended.
			// Otherwise the existing field is set.
			if (cc.findValue(r.alias, false).equals("")) {
				isNew = true;
				for (InfoCliente i : infoClientes)
					if (i.alias.equals(r.alias)) {
						i.valor = valor;
						isNew = false;
						break;
					}
				if (isNew)
				 	infoClientes.add(new InfoCliente(r.alias, valor));
			} else {
				cc.setValue(r.alias, valor, false);
			}
		}
		
		// The extra list is saved once, after all entries are merged.
		cc.saveExtra(infoClientes);
		Gestion.c.result = cc.result;
		// tbe is cleared only on success. The session-retry path in callConsultaTercero_UDT still
		// needs it to call getUDT again.
		tbe = null;
	}
	
	/**
	 * Resolves a "/"-separated path, such as "datos/items[1]/nombre", inside the response. A null
	 * or empty path, a missing key, a bad index or a non-numeric index all give "", never an
	 * exception.
	 */
	private String findValue(String path, gson_Object g) {
		try {
			if (path == null || path.equals(""))
				return "";
			// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList; the
			// recursive overload shortens it with remove(0).
			return findValue( new ArrayList<>(Arrays.asList(path.split("/"))), g );
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Each call consumes the first segment of paths, which is mutated in place, and recurses on
	 * the nested object. A segment "name[index]" selects element index of array name: "items[1]"
	 * splits on "[" into "items" and "1]", giving index 1. The last segment must be a string
	 * value.
	 */
	private String findValue(List<String> paths, gson_Object g) {
		if (paths.size() == 1) {
			/** tiene arreglo -> nombre[indice] **/
			if (paths.get(0).contains("[")) {
				String[] name = paths.get(0).split("\\[");
				return g.getArray(name[0]).get( Integer.valueOf(name[1].replace("]", "")) ).getAsString();
			}
			return g.getString(paths.get(0));
		} else {
			/** tiene arreglo -> nombre[indice] **/
			if (paths.get(0).contains("[")) {
				String[] name = paths.get(0).split("\\[");
				gson_Object g2 = new gson_Object(g.getArray(name[0]).get( Integer.valueOf(name[1].replace("]", "")) ).getAsJsonObject());
				paths.remove(0);
				return findValue(paths, g2);
			} else {
				String path = paths.get(0);
				paths.remove(0);
				return findValue(paths, g.getGObject(path));
			}
		}
	}
	

	public void checkSession(final boolean checkLoading, final Listener2 listener) {
		// Only one session callback is held; a second call before the first response replaces it.
		LSession = listener;
		// Automatic restore needs both a saved "clave" and checkSession == 1. Otherwise the user
		// is asked for the password in a popup.
		if (!data.userPref.getUserPref("clave").equals("") && u.checkSession == 1 ){
			if (!PD.isShowing() && checkLoading)
				startAnimating();
			InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
				@Override public void onEvent(LinearLayout View) {
					restoreSession(data.userPref.getUserPref("clave"), checkLoading);
				}
			});
		} else {
			if (checkLoading) stopAnimating();
			ViewManager popupLogin = setPopup(R.layout.popup_validar_session, R.color.negroTransparent);
			
			// The empty listener makes the overlay consume taps on the backdrop, so they do not
			// reach the views beneath it.
			popupLogin.getView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// NO OPT
				}
			});
			
			((TextView)popupLogin.find(R.id.nombreC)).setText(getString(R.string.concat7, u.gestor));
			pass = popupLogin.findTextView(R.id.pass);
			
			/* Set OnClickListener */
            popupLogin.find(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					setPopup(0);
					
					goToFragement(new HomeContentMain());
				}
            });
			popupLogin.find(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View view) {
					setPopup(0);
					if (pass != null) {
						if (!PD.isShowing() && checkLoading)
							startAnimating();
						InteractiveZone.setTimeout(100, new InteractiveZone.OnCustomEventListener() {
							@Override public void onEvent(LinearLayout View) {
								restoreSession(pass.getText().toString(), checkLoading);
							}
						});
					}
				}
			});
		}
	}
	
	private void restoreSession(String pass, final boolean checkLoading) {
		if (!PD.isShowing())
			startAnimating();
		new Data(context).restoreSession(pass, new DB.Listener() {
			@Override
			public void onLoad(Object object) {
				messageSync(object, context);
			}
			
			@Override
			public void onFinished(Object object) {
				if (checkLoading)
					stopAnimating();
				ResponseSession response = (ResponseSession) object;
				if (response.error == Data.TypeError.SinError.getValue()) {
					u.token = response.token;
					u.idToken = response.idToken;
					u.update();
					// The new token is written both to the user record and to the "SID"
					// preference.
					data.userPref.setUserPref("SID", u.token);
					
					if (LSession != null) {
						// The dialog was stopped above when checkLoading is true, so it is
						// restarted before the retried action runs.
						if (checkLoading)
							startAnimating();
						LSession.onAction();
					}
				} else {
					if (response.error == Data.TypeError.Html.getValue()) {
						showHTML((Activity) context, response.message);
					} else {
						Toast.makeText(context, response.message, Toast.LENGTH_LONG).show();
					}
					try {
						// After a failed restore the saved key is no longer retried automatically;
						// the next checkSession shows the popup.
						u.checkSession = 0;
						u.update();
					} catch (Exception e) {
						Log("Error:restoreSession");
					}
				}
				
				// The callback is dropped after every response, success or not, so it runs at most
				// once.
				LSession = null;
				
			}
			
			@Override
			public void onProgress(int i) {
				// No aplica
			}
		});
	}
	

	
	
	
	
	/********************* UTILS VIEW **********************/
	
	
	public void clear() {
		// Finalization and garbage collection are requested 1000 ms later, not immediately.
		InteractiveZone.setTimeout(1000, new InteractiveZone.OnCustomEventListener() {
			@Override
			public void onEvent(LinearLayout View) {
				System.runFinalization();
				Runtime.getRuntime().gc();
				System.gc();
			}
		});
	}
	
	/**
	 * Overwrites name under path on external storage as UTF-8, creating folders and the file when
	 * missing. Returns false on any exception.
	 */
	private boolean createFile(String path, String name, String save) {
		try {
			File myFile = new File(Environment.getExternalStorageDirectory(), path);
			myFile = new File(myFile, name);
			
			if (!myFile.exists()) {
				if (myFile.getParentFile().mkdirs()) {
					if (debug) Log("File mkdirs: " + myFile.getPath());
				}
				if (myFile.createNewFile()) {
					if (debug) Log("File createNewFile: " + myFile.getName());
				}
			}
			
			FileOutputStream fop = null;
			try {
				fop = new FileOutputStream(myFile, false);
				byte[] bytesArray = save.getBytes(StandardCharsets.UTF_8);
				fop.write(bytesArray);
			} finally {
				if (fop != null) {
					fop.flush();
					fop.close();
				}
			}
		} catch (Exception e) {
			Log("Error:createFile");
			if (debug) e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Always overwrites CD_Json/Json.txt on external storage; errors are only logged.
	 */
	private static void createFile(String save) {
		try {
			File myFile = new File(Environment.getExternalStorageDirectory(), "CD_Json");
			myFile = new File(myFile, "Json.txt");
			
			if (!myFile.exists()) {
				if (myFile.getParentFile().mkdirs()) {
					if (debug) Log("File mkdirs: " + myFile.getPath());
				}
				if (myFile.createNewFile()) {
					if (debug) Log("File createNewFile: " + myFile.getName());
				}
			}
			
			FileOutputStream fop = null;
			try {
				fop = new FileOutputStream(myFile, false);
				byte[] bytesArray = save.getBytes(StandardCharsets.UTF_8);
				fop.write(bytesArray);
			} finally {
				if (fop != null) {
					fop.flush();
					fop.close();
				}
			}
		} catch (Exception e) {
			Log("Error:createFile");
			if (debug) e.printStackTrace();
		}
	}
	
	
	
	/********************* CONF PROGRESSDIALOG **********************/
	public static void messageSync(Object object, Context context) {
		PDContext = context;
		try {
			// An object that is not a LoadingMSG fails the cast and falls back to the default
			// message.
			if (object != null) {
				l = (LoadingMSG) object;
			} else {
				messageDefaultSync(context);
			}
		} catch (Exception e) {
			messageDefaultSync(context);
			e.printStackTrace();
		}
		messageSync(0);
	}
	
	private static void messageDefaultSync(Context context) {
		l = new LoadingMSG();
		l.msgs = new String[]{ context.getString(R.string.loadingDefault) };
		Log("Error:messageSync");
	}
	
	/**
	 * A single message is shown once and then dropped. Several messages rotate every 5000 ms and
	 * wrap to the first after the last: with 3 messages the order is 0, 1, 2, 0. Rotation ends
	 * once l is null, as after stopAnimating.
	 */
	private static void messageSync(int j) {
		if (l != null && l.msgs.length == 1) {
			showLoading(l.msgs[0]);
			clearL();
		} else if (l != null && l.msgs.length > 1) {
			// vuelve al primer mensaje al terminar la lista
			if (l.msgs.length <= j)
				j = 0;
			showLoading(l.msgs[j]);
			final int next = j + 1;
			InteractiveZone.setTimeout(5000, new InteractiveZone.OnCustomEventListener() {
				@Override
				public void onEvent(LinearLayout View) {
					messageSync(next);
				}
			});
		}
	}
	
	private static void showLoading(String msg) {
		// l.i and l.n fill the format placeholders: "%s de %s" with 3 and 10 gives "3 de 10".
		if (l.i != null && l.n != null) {
			msg = String.format(msg, l.i, l.n);
		}
		// ProgressDialog style is fixed when it is shown. A change between percentage and spinner
		// mode therefore closes the dialog and builds a new one; the same mode only updates the
		// text.
		if (lastTypeLoading == l.percentage) {
			PD.setMessage(msg);
			PD.setIndeterminate(!l.percentage);
		} else {
			PD.hide();
			PD.cancel();
			PD.dismiss();
			confLoading(PDContext, msg, !l.percentage);
			lastTypeLoading = l.percentage;
		}
	}
	
	private static void clearL() {
		l = null;
	}
	
	
	private void setTypeLoading(int typeLoading) {
		this.typeLoading = typeLoading;
	}
	
	public void startAnimating() {
		// Nothing happens when no dialog exists yet or one is already showing.
		if (!PDisAvalible())
			return;
		// Only typeLoading 0 shows the default spinner.
		if (typeLoading == 0) {
			confLoading(context, context.getString(R.string.loadingDefault), true);
		}
	}
	
	public void startAnimating(Context context) {
		if (typeLoading == 0) {
			confLoading(context, context.getString(R.string.loadingDefault), true);
		}
	}
	
	
	public void stopAnimating() {
		// Clearing l also ends any message rotation started by messageSync.
		clearL();
		PD.hide();
		PD.cancel();
	}
	
	/**
	 * Every call replaces PD with a new dialog that the back key cannot cancel. A
	 * non-indeterminate dialog uses a 0-100 horizontal bar.
	 */
	private static void confLoading(Context context, String msg, boolean indeterminate) {
		try {
			PD = new ProgressDialog(context);
			if (!indeterminate) {
				PD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			} else {
				PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			PD.setMessage(msg);
			PD.setIndeterminate(indeterminate);
			PD.setMax(100);
			PD.setProgress(0);
			PD.setCancelable(false);
			PD.show();
		} catch (Exception e) {
			Log("Error:confLoading");
			if (debug) e.printStackTrace();
		}
	}
	
	public static boolean PDisAvalible() { return (PD != null && !PD.isShowing()); }
	public static boolean PDisShowing() { return (PD != null && PD.isShowing()); }
	
	
	/********************* CONF TOOLBAR **********************/
	
	private ActionBar actionBar;
	
	public View setTittle(int idLayout) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View customToolbar = inflater.inflate(idLayout, null);
		actionBar.setCustomView(customToolbar);
		return customToolbar;
	}
	
	
	/********************* CONF SUB_MENU **********************/
	
	public ViewManager setSubMenu(int r) {
		final ViewManager subMenuB = new ViewManager(context, R.id.bottomBar);
		subMenuB.removeAllViews();
		// Passing 0 leaves the bottom bar empty.
		if (r != 0) subMenuB.addView(r);
		return subMenuB;
	}
	
	public void setSubMenuHome() {
		ViewManager subMenu = setSubMenu(R.xml.sub_menu_home);
		

		subMenu.find(R.id.notification_anuncio).setVisibility(View.GONE);
		
		subMenu.find(R.id.click1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				irACartera();
			}
		});
		
		subMenu.find(R.id.click2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToFragement(new Categorias());
			}
		});
		
		subMenu.find(R.id.click3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToFragement(new Anuncios());
			}
		});
		
		getNotificationAnuncios();

		subMenu.find(R.id.click4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToFragement(new ClientesCercanos());
			}
		});
		
		subMenu.find(R.id.click5).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goRuta();
			}
		});
	}
	

	
	
	/********************* INTERFACES **********************/
	public interface Listener2 {
		void onAction();
	}
	
	public interface ListenerAnuncios {
		void onCount(int newAnuncios);
		void onAction(List<Anuncio> anuncios, List<Anuncio> save);
		void onError(int error);
	}
	
	public interface Listener3 {
		void sync();
		void noSync();
	}
	
	public interface Listener {
		void onAction(int requestCode, int resultCode, Intent data);
	}
}
