/*
 * Plain configuration tree with no behaviour: a target url and file type, the questions to
 * collect, single parameter slots, and lists of parameter and save mappings. Each question
 * defaults to requerir 1, and mappings point at data by index, name, alias or path.
 */
package com.belmetor.carteradigital.libs.dataDB.processModel;

import java.util.List;

public class ConfBuroBtn {
    public String url,fileType;
    public List<PreguntaBuro> preguntas;
    public ParamBuro setValue,setPause,setRefuse,saveResponse,b64,message,errorMessage;
    public List<SaveParamBuro> save;
    public List<ParamBuro> parameters,response,api,usuario,prospecto,extra;
    public int readOnly,noParse;

    public static class PreguntaBuro{
        public Integer idPregunta;
        public String format,alias;
        public int requerir=1;
    }
    public static class ParamBuro{
        public int index;
        public String value,name,alias,path;
    }
    public static class SaveParamBuro{
        public String alias,path,format,type;
    }
}
