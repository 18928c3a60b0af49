/*
 * Holds a download's bytes and whether the whole stream was read to its end.
 */
package com.calteto.helloworld;

import java.io.ByteArrayOutputStream;

class DownloadFileSet {
    public boolean completedFlg;
    public ByteArrayOutputStream result;

    public DownloadFileSet (){
        this.result = new ByteArrayOutputStream();
        this.completedFlg = false;
    }

}
