/*
 * Lists categories in a RecyclerView and lets the user switch among three category types (1, 2, 3)
 * with buttons. onAttach sets isValid only when the Home instance exists, and only then does
 * onViewCreated wire the back action and call buscar. buscar builds the adapter, enables the type
 * buttons and loads the list for the stored type through lookFor. Tapping a row stores its type
 * and id in static fields, both here and in the matching Cartera fragment, then opens that
 * fragment. Because typeC and id are static, a recreated instance reopens on the last chosen type
 * and highlights the last chosen row.
 */
package Fragments;

import static com.belmetor.carteradigital.Home.getInstance;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraAll;
import com.belmetor.carteradigital.libs.dataDB.model.Categoria;
import com.belmetor.cd_master.R;

public class Categorias extends Fragment {
    private View v;
    private boolean isValid;
    /**
     * Last selected type (1, 2 or 3), shared by all instances; buscar reloads with it, so the
     * default 1 applies only until setCategoria runs.
     */
    public static int typeC = 1;
    /**
     * Id of the last tapped category; createCategoria compares each row against it to pick the
     * highlight text colour.
     */
    private static int id;
    /**
     * True while an asynchronous load is running; lookFor ignores new loads until onLoad clears
     * it.
     */
    private boolean searching = false;
    private DB.RCAdapter dataSet;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categorias, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isValid comes from onAttach, which runs before the view exists; without a Home instance
        // the screen stays unwired.
        if (isValid) {
            v = view;
            getInstance.onBtnHome = new Home.Listener2() {
                @Override
                public void onAction() {
                    getInstance.onBackPressed();
                }
            };
            getInstance.setSubMenuHome();
            buscar();
        }
    }

    private void buscar() {
        // The adapter is created here but holds no useful rows yet; lookFor supplies the rows
        // through setList.
        dataSet = new Categoria().createList("limit 0", R.id.rcView, R.layout.categoria2, new DB.RCAdapter.Listener() {
            @Override
            public void onCreate(final Object o, View v, int in) {
                createCategoria((Categoria) o, v, in);
            }

            @Override
            public void onclick(Object o, View v) {
                Categoria c = (Categoria) o;
                // Id 9 is handled before the ct switch, whatever its ct. It is stored as type 1,
                // so Cartera.id receives 9, and CarteraCampania opens instead of Cartera.
                if(c.id==9){
                    setCategoria(1, c.id);
                    Cartera.initRcView();
                    getInstance.goToFragement(new CarteraCampania());
                }else{
                    // For other rows, ct picks both the stored type and the destination fragment;
                    // a ct outside 1–3 makes the tap do nothing.
                    switch (c.ct) {
                        case 1:
                            setCategoria(1, c.id);
                            Cartera.initRcView();
                            getInstance.goToFragement(new Cartera());
                            break;
                        case 2:
                            setCategoria(2, c.id);
                            CarteraGrupo.initRcView();
                            getInstance.goToFragement(new CarteraGrupo());
                            break;
                        case 3:
                            setCategoria(3, c.id);
                            CarteraOrganizacion.initRcView();
                            getInstance.goToFragement(new CarteraOrganizacion());
                            break;
                    }
                }

            }
        });
        // Uses the layout manager below, which swallows IndexOutOfBoundsException during layout
        // while the list is being replaced.
        dataSet.getReciclerView().setLayoutManager(new WrapContentLinearLayoutManager(this.getActivity()));
        boolean b1 = new Categoria().supportOrganizacion();
        boolean b2 = new Categoria().supportGrupo();
        confBtn(b1, b2);
        // Reloads with the type chosen last time rather than always type 1.
        lookFor(typeC);
    }

    /**
     * A type reported as unsupported gets no click listener and a greyed icon background. Type 1
     * (catI) is always clickable.
     */
    private void confBtn(boolean b1, boolean b2) {
        if (b1) {
            v.findViewById(R.id.catO).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lookFor(3);
                }
            });
        } else v.findViewById(R.id.catOIco).setBackgroundResource(R.drawable.circulo_02);
        if (b2) {
            v.findViewById(R.id.catG).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lookFor(2);
                }
            });
        } else v.findViewById(R.id.catGIco).setBackgroundResource(R.drawable.circulo_02);
        v.findViewById(R.id.catI).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lookFor(1);
            }
        });
    }

    /**
     * Stores the type together with the current static id before the searching guard, so typeC
     * changes even when the tap does not start a new load.
     */
    private void lookFor(final int type) {
        setCategoria(type, id);
        if (!searching) {
            searching = true;
            setColorBtn(type);
            // onStart fetches the categories of this type into the adapter. onLoad then refreshes
            // the views and releases the guard, so both callbacks must run for later taps to work.
            new CarteraAll().async(new DB.AT.Listener() {
                @Override
                public void onStart() {
                    dataSet.getReciclerView().stopScroll();
                    dataSet.setList(new Categoria().getCategorias(type));
                }

                @Override
                public void onLoad() {
                    dataSet.update();
                    searching = false;
                }

                @Override
                public void onProgress() {

                }
            });
        }
    }

    /**
     * Tints only the active type's icon with the prioridad colour; for type 2, catH is tinted and
     * catJ and catP turn grey.
     */
    private void setColorBtn(int type) {
        ((ImageView)(v.findViewById(R.id.catJ))).setColorFilter(getResources().getColor(type == 1 ? R.color.prioridad : R.color.grey_400));
        ((ImageView)(v.findViewById(R.id.catH))).setColorFilter(getResources().getColor(type == 2 ? R.color.prioridad : R.color.grey_400));
        ((ImageView)(v.findViewById(R.id.catP))).setColorFilter(getResources().getColor(type == 3 ? R.color.prioridad : R.color.grey_400));
    }

    /**
     * Binds one category row. The row whose id equals the stored id gets black text and every
     * other row gets white.
     */
    private void createCategoria(Categoria c, View v, int pos) {
        TextView n1 = v.findViewById(R.id.n1);
        TextView n2 = v.findViewById(R.id.n2);
        TextView n3 = v.findViewById(R.id.n3);
        n1.setTextColor(id == c.id ? getResources().getColor(R.color.negro) : getResources().getColor(R.color.blanco));
        n2.setTextColor(id == c.id ? getResources().getColor(R.color.negro) : getResources().getColor(R.color.blanco));
        n3.setTextColor(id == c.id ? getResources().getColor(R.color.negro) : getResources().getColor(R.color.blanco));
        n1.setText(c.nombre);
        n2.setText(String.valueOf(c.valor));
        n3.setText(String.valueOf(c.prioridades));
        ((ImageView) v.findViewById(R.id.icoCate)).setImageResource(c.getID_Drawable());

        // Categories 1, 37 and 66 show the imgP image in place of the priority count.
        if (c.id == 1 || c.id == 37 || c.id == 66) {
            v.findViewById(R.id.imgP).setVisibility(View.VISIBLE);
            n3.setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.imgP).setVisibility(View.GONE);
            n3.setVisibility(View.VISIBLE);
        }
        // Alternates row backgrounds: even positions (0, 2, …) use opac2 and odd positions use
        // opac.
        v.findViewById(R.id.icoFn).setBackgroundColor(getResources().getColor(pos % 2 == 0 ? R.color.opac2 : R.color.opac));
    }

    /**
     * Any type other than 1 or 2, including 3, writes the id to CarteraOrganizacion.id.
     */
    public static void setCategoria(int type, int id) {
        Categorias.typeC = type;
        Categorias.id = id;
        if (type == 1)
            Cartera.id = id;
        else if (type == 2)
            CarteraGrupo.id = id;
        else
            CarteraOrganizacion.id = id;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Decides once per attach whether this fragment drives the Home screen; onViewCreated
        // depends on this flag.
        isValid = getInstance != null;
        if (isValid) {
            getInstance.setIcoMenu(R.drawable.x, "Atras");
            getInstance.setTittle(R.layout.title_categoria);
            getInstance.setScreenName("Categorias");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Each detach puts a fresh instance into Home.fragmentList, then hands the adapter to Home
        // for clearing.
        Home.fragmentList.add(new Categorias());
        if (getInstance != null)
            getInstance.ClearDataSet(dataSet);
        super.onDetach();
    }

    /**
     * LinearLayoutManager that logs an IndexOutOfBoundsException from onLayoutChildren instead of
     * letting it propagate.
     */
    private class WrapContentLinearLayoutManager extends LinearLayoutManager {

        private WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("Error", "IndexOutOfBoundsException in RecyclerView happens");
            }
        }
    }
}
