/*
 * A fee-calculator screen. On attach, if Home.getInstance is set, it resets Home's sub-menu, home
 * icon, title bar and screen name. After the layout is inflated, it builds an Encuesta tagged
 * "CALC" inside R.id.contentCal. On detach, it adds a fresh CalculadorCuota to Home.fragmentList.
 */
package Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.Encuesta;
import com.belmetor.cd_master.R;

public class CalculadorCuota extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calculador_cuota, container, false);
    }

    /**
     * Set in onAttach, which runs before onViewCreated, so the Encuesta is only built when Home
     * existed at attach time.
     */
    private boolean isValid;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(isValid){
            Encuesta encuesta = new Encuesta(getContext(),"CALC","--",R.id.contentCal,false);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Every Home call in this class is guarded by this flag, so attaching with no Home
        // instance leaves both hooks inert.
        isValid = Home.getInstance!=null;
        if(isValid){
            Home.getInstance.setSubMenu(0);
            Home.getInstance.setIcoMenu(R.drawable.home2,"Home");
            Home.getInstance.setTittle(R.layout.title_calculadora);
            Home.getInstance.setScreenName("CalculoCuota");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // A fresh instance goes into the list because this one is being torn down.
        Home.fragmentList.add(new CalculadorCuota());
        super.onDetach();
    }
}
