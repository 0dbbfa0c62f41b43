/*
 * Lets the user attach files to a screen by taking a photo with the camera, picking images from
 * phone albums, or picking documents found through the media store, while keeping the total number
 * of files within a limit. A constructor wires a button. Depending on doc and typeGetPhoto, its
 * click passes through permission checks and then opens either the camera or a popup that lists
 * albums or document folders, and then the checkable items of one folder. Checked items are staged
 * in filesNew, and confirming moves them into filesAdd, after which the Listener is told or the
 * attached rows are redrawn. Each staged file is also stored Base64-encoded in FileTemp under a
 * new id. Camera results come back through the activity-result hook on the shared Home instance.
 */
package com.belmetor.carteradigital.libs;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.btn.BtnAddFile;
import com.belmetor.carteradigital.libs.dataDB.model.FileTemp;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.file.InfoFile;
import com.belmetor.carteradigital.libs.file.PhoneAlbum;
import com.belmetor.carteradigital.libs.file.PhoneDoc;
import com.belmetor.carteradigital.libs.file.PhoneDocFolder;
import com.belmetor.carteradigital.libs.file.PhonePhoto;
import com.belmetor.carteradigital.libs.widget.Date_Picker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class AddFiles {

    /*toma las fotos, escoge documntos, adjunta.* */
    //Views
    private Context context;
    /**
     * The view whose click starts the attach flow; callOnClick and getTag delegate to it.
     */
    private View btn;
    /**
     * Files confirmed as attached. getFiles returns this same list and refreshList draws it.
     */
    private List<InfoFile> filesAdd = new ArrayList<>();
    /**
     * Staging list for items checked in the picker or just captured. movefile empties it into
     * filesAdd, and cancelling the popup clears it.
     */
    private List<InfoFile> filesNew = new ArrayList<>();
    /**
     * Files already saved, drawn before filesAdd and counted against the limit. Deleting one of
     * them from its row deletes it permanently.
     */
    private List<FileActividad> filesA = new ArrayList<>();
    //privados
    private ViewManager dt;
    /**
     * Adapter of the popup list, replaced each time the list switches from folders to the items of
     * one folder.
     */
    private DB.RCAdapter files;
    /**
     * Confirm button of the popup. The image popup hides it until an album is opened.
     */
    private View saveImg;
    private Listener event;
    /**
     * True limits the picker to documents and false to images. Null makes the picker ask the user
     * each time.
     */
    private Boolean doc = null;
    //abc Album
    private PhoneAlbum album;
    private List<PhoneAlbum> phoneAlbums;
    //abc Doc
    private PhoneDocFolder folderDoc;
    private List<PhoneDocFolder> phoneDocFolders;
    //open camer
    private String currentPhotoPath;
    /**
     * Maximum total of filesA, filesAdd and filesNew together; 0 turns the check off.
     */
    private int limit = 1;
    /**
     * 1 opens the camera directly, 2 opens the picker, and any other value offers a choice. It is
     * ignored when doc is true.
     */
    private int typeGetPhoto;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Keeps the caller's list object itself rather than a copy. Deletions from the rows and
     * clear() therefore also change the caller's list.
     */
    public void addFilesActividad(List<FileActividad> filesA) {
        this.filesA = filesA;
        refreshList();
    }

    /**
     * Accepts the whole batch or none of it. With limit 3, one saved and one attached file, adding
     * one file gives 3, which is not over 3, so it is moved. Adding two gives 4, which is refused
     * with a message, and the files are left in filesNew.
     */
    public void addFiles(List<InfoFile> filesNew) {
        this.filesNew.clear();
        this.filesNew.addAll(filesNew);
        if (checkLimit(true)) {
            movefile();
            refreshList();
        }
    }

    public List<InfoFile> getFiles() {
        return filesAdd;
    }

    /**
     * Staged files are not counted here.
     */
    public int sizeAll() {
        return filesAdd.size() + filesA.size();
    }

    /**
     * Priority: doc true opens the document picker, then typeGetPhoto 1 opens the camera, 2 opens
     * the picker. Anything else shows the attach-or-capture dialog. Each checks the limit before
     * acting.
     */
    private void confBtn() {
        if (doc != null && doc) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupdirCheckPermission();
                }
            });
            return;
        }
        if (typeGetPhoto == 1) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkLimit(false)) openCameraCheckPermisssion();
                }
            });
            return;
        }
        if (typeGetPhoto == 2) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupdirCheckPermission();
                }
            });
            return;
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkLimit(false)) {
                    // "Adjuntar" (yes) opens the picker path and "Tomar foto" (no) opens the
                    // camera path.
                    Home.getInstance.showDialog("Agregar Imagen", "¿Que desea hacer?", "Adjuntar", "Tomar foto", new Home.ListenerDialog() {
                        @Override
                        public void yes() {
                            popupdirCheckPermission();
                        }

                        @Override
                        public void no() {
                            openCameraCheckPermisssion();
                        }
                    });
                }
            }
        });
    }

    /**
     * Without storage permission it only requests it and opens nothing, so the user has to tap
     * again after granting. The later limit check opens the picker only while at least one slot is
     * free.
     */
    private void popupdirCheckPermission() {
        if (!Data.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Data.requestPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_storage, 0);
        } else {
            if (checkLimit(false)) {
                // A null doc defers the choice between image and document to a dialog.
                if (doc == null) {
                    askDocOrImg();
                    return;
                }
                if (doc) {
                    createpopupdirDoc();
                } else {
                    createpopupdirImg();
                }
            }
        }
    }

    /**
     * The camera permission is requested first and then the storage permission, one per tap. The
     * camera opens only once both are held.
     */
    private void openCameraCheckPermisssion() {
        if (!Data.checkPermission(context, Manifest.permission.CAMERA)) {
            Data.requestPermissions(context, Manifest.permission.CAMERA, R.string.permission_cam, 0);
        } else if (!Data.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Data.requestPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_storage, 0);
        } else {
            openCamera();
        }
    }

    /**
     * Captures into a fixed file in app storage and passes the camera app a FileProvider URI so it
     * can write there. Nothing starts if createImageFile returns null.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = createImageFile();
        if (photoFile != null) {
            // getUriForFile throws if this authority does not match a FileProvider configured for
            // the app.
            Uri photoURI = FileProvider.getUriForFile(context, "com.belmetor.cd_master.provider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // On these older versions the grant flags reach the camera app only when the URI is
            // also attached as ClipData.
            if (Build.VERSION.SDK_INT <= 21) {//Lollipop
                takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The handler lives on the shared Home instance, so one pending capture is tracked at
            // a time. It is reset to null only after an OK result for request code 1.
            Home.getInstance._onActivityResult = new Home.Listener() {
                @Override
                public void onAction(int requestCode, int resultCode, Intent data) {
                    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                        // Every capture is read from the same path, so the encoded copy that
                        // createInfoFile stores in FileTemp is taken before the next capture
                        // overwrites the file.
                        createInfoFile(currentPhotoPath, ".jpg", 1);
                        // The captured photo goes straight into filesAdd without another limit
                        // check.
                        movefile();
                        // With a listener the caller receives the whole attached list; without one
                        // the rows are redrawn in place.
                        if (event != null) {
                            event.onFinish(filesAdd);
                        } else refreshList();
                        Home.getInstance._onActivityResult = null;
                    }
                }
            };
            ((Activity) context).startActivityForResult(takePictureIntent, 1);
        }
    }

    /**
     * "Foto" leads to the album list and "Documento" to the list of document folders.
     */
    private void askDocOrImg() {
        Home.getInstance.showDialog("Tipo de archivo", "¿Que desea adjuntar?", "Foto", "Documento", new Home.ListenerDialog() {
            @Override
            public void yes() {
                createpopupdirImg();
            }

            @Override
            public void no() {
                createpopupdirDoc();
            }
        });
    }

    /**
     * Opens the browsing popup with document folders. Closing it or tapping its background drops
     * the staged picks, and the background tap also closes the popup.
     */
    private void createpopupdirDoc() {
        ViewManager vm = Home.getInstance.setPopup(R.layout.navega, new Home.Listener2() {
            @Override
            public void onAction() {
                btnCancel();
            }
        });
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnCancel();
                Home.getInstance.setPopup(0);
            }
        });
        saveImg = vm.find(R.id.SaveImgs);
        // The folders must be loaded before the adapter is built from phoneDocFolders.
        getDocs();
        files = new PhoneDocFolder().createList(phoneDocFolders, R.id.rcView, R.layout.row_folder, new DB.RCAdapter.ListenerH() {
            @Override
            public void onCreate(Object obj, View v, int position) {
                confFolder((PhoneDocFolder) obj, v, position);
            }
        });
    }

    private void createpopupdirImg() {
        ViewManager vm = Home.getInstance.setPopup(R.layout.navega, new Home.Listener2() {
            @Override
            public void onAction() {
                btnCancel();
            }
        });
        vm.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnCancel();
                Home.getInstance.setPopup(0);
            }
        });
        saveImg = vm.find(R.id.SaveImgs);
        // confAlbum shows the button again when an album is opened.
        saveImg.setVisibility(View.GONE);
        getPhoneAlbums();
        files = new PhoneAlbum().createList(phoneAlbums, R.id.rcView, R.layout.row_folder, new DB.RCAdapter.ListenerH() {
            @Override
            public void onCreate(Object obj, View v, int position) {
                confAlbum((PhoneAlbum) obj, v, position);
            }
        });
    }

    //Crear al tomar Foto
    private File createImageFile() {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // The same file name is used for every capture, so each new photo replaces the
            // previous one.
            File file = new File(storageDir, "lastPhoto.jpg");
            currentPhotoPath = file.getAbsolutePath();
            return file;
        } catch (Exception e) {
            Home h = Home.getInstance;
            h.showMessege("Failed to create File in " + storageDir.getAbsolutePath());
        }
        return null;
    }

    /**
     * Stages one entry. Its name is the current time plus the extension, and the file's Base64
     * content is stored in FileTemp under the entry's id. A minetypeDoc of 1 marks an image, which
     * is resized and recompressed first; any other value copies the raw bytes. The path is kept so
     * that unchecking can find the entry again.
     */
    private void createInfoFile(String path, String type, int minetypeDoc) {
        InfoFile i = new InfoFile();
        i.path = path;
        // The id is read before the FileTemp record is created with it on the next line.
        i.idF = new FileTemp().getMax();
        i.name = new Date_Picker.DateTime().getTime() + type;
        new FileTemp(i.idF, getStringFile(path, minetypeDoc));
        i.tipo = minetypeDoc;
        filesNew.add(i);
    }

    /**
     * Order matters: the staged files are appended before the staging list is cleared.
     */
    private void movefile() {
        filesAdd.addAll(filesNew);
        filesNew.clear();
    }

    /**
     * With agregar true, staged files are already counted and the total may reach the limit. With
     * false the check runs before picking and the total must stay below the limit. For example,
     * with limit 2 and two attached files, checkLimit(false) refuses because 2 >= 2, while
     * checkLimit(true) with nothing staged passes because 2 > 2 is false.
     */
    private boolean checkLimit(boolean agregar) {
        if (limit != 0) {
            if ((agregar && (filesAdd.size() + filesA.size() + filesNew.size()) > limit) || (!agregar && (filesAdd.size() + filesA.size() + filesNew.size()) >= limit)) {
                Home.getInstance.showMessege("Sobrepasará el limite definido de " + limit);
                return false;
            }
        }
        return true;
    }

    private void btnCancel() {
        if (filesNew != null) filesNew.clear();
    }

    /**
     * Uses a button supplied by the caller; its taps follow the routes chosen in confBtn.
     */
    public AddFiles(Context context, Boolean doc, int typeGetPhoto, View btn, Listener event) {
        this.context = context;
        this.doc = doc;
        this.typeGetPhoto = typeGetPhoto;
        this.event = event;
        this.btn = btn;
        confBtn();
    }

    /**
     * Starts the camera flow at once, with no button and the default limit, and hands the captured
     * photo to event.
     */
    public AddFiles(Context context, Listener event) {
        this.context = context;
        this.event = event;
        openCameraCheckPermisssion();
    }

    /**
     * Replaces the content of includeBtn with the standard attach button and keeps llAdjuntado as
     * the container where refreshList draws rows. typeGetPhoto stays 0, so unless doc is true a
     * tap offers attach or capture.
     */
    public AddFiles(Context context, Boolean doc, View includeBtn, int color) {
        this.context = context;
        this.doc = doc;
        ViewManager vm = new ViewManager(context, includeBtn);
        vm.removeAllViews();
        vm.addView_Weight(R.layout.btn_file);
        btn = vm.find(R.id.btnFile);
        dt = new ViewManager(context, vm.find(R.id.llAdjuntado));
        vm.findTextView(R.id.btnFile_name).setTextColor(color);
        confBtn();
    }

    public void callOnClick() {
        btn.callOnClick();
    }

    public Object getTag() {
        return btn.getTag();
    }

    /**
     * Does not redraw the rows or touch FileTemp. If addFilesActividad was called, the caller's
     * list is emptied too.
     */
    public void clear() {
        filesAdd.clear();
        filesNew.clear();
        filesA.clear();
    }

    /**
     * Returns the file content as Base64. An image is decoded, scaled down if either side exceeds
     * max, and re-encoded as JPEG at quality 70 even when small. Any other file is copied in 1 KB
     * chunks, and a read error gives an empty string.
     */
    private String getStringFile(String path, int minetypeDoc) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (minetypeDoc == 1) {
            int wtmp;
            int htmp;
            Bitmap b = BitmapFactory.decodeFile(path);//abrimos imagen local
            int w = b.getWidth();
            int h = b.getHeight();
            if (w > max || h > max) {//redimensionamos imagen
                // Integer math keeps the aspect ratio. 4000x3000 becomes 1600x1200, and 3000x4000
                // becomes 1200x1600. A 2000x2000 square takes the second branch of both
                // expressions and becomes 1600x1600.
                wtmp = w > h ? max : (w * max / h);
                htmp = w > h ? (h * max / w) : max;
                Bitmap bt = Bitmap.createScaledBitmap(b, wtmp, htmp, false);//redimensionamos imagen
                bt.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
            } else {
                b.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
            }
            // Base64.DEFAULT wraps the output with line breaks.
            return android.util.Base64.encodeToString(byteArrayOutputStream.toByteArray(), android.util.Base64.DEFAULT);

        } else {
            try (FileInputStream stream = new FileInputStream(path)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = stream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                return android.util.Base64.encodeToString(byteArrayOutputStream.toByteArray(), android.util.Base64.DEFAULT);
            } catch (Exception e) {
                Home.Log("Error:getStringFile");
            }
        }
        // Reached only for a non-image whose read failed.
        return "";
    }

    /**
     * guardamos en tabla temporalFile
     */
    public static List<InfoFile> savePDF(String path, String docType) {
        // Unlike createInfoFile, this stores the given string itself in FileTemp rather than file
        // content, leaves path unset, and marks the entry tipo 0. The extension becomes pdf when
        // docType is null or empty. On success it returns a one-element list suited to addFiles;
        // on failure it shows a message and returns an empty list.
        try {
            List<InfoFile> filesNew = new ArrayList<>();
            String name = new Date_Picker.DateTime().getTime() + "." + (docType == null || docType.equals("") ? "pdf" : docType);
            InfoFile i = new InfoFile();
            i.name = name;
            i.idF = new FileTemp().getMax();
            new FileTemp(i.idF, path);
            i.tipo = 0;
            filesNew.add(i);
            return filesNew;
        } catch (Exception e) {
            Home.getInstance.showMessege("No se pudo crear PDF");
        }
        return new ArrayList<>();
    }

    /**
     * Receives the filesAdd list itself after each change, not a copy.
     */
    public interface Listener {
        void onFinish(List<InfoFile> files);
    }

    /**
     * Largest width or height, in pixels, an image keeps before getStringFile scales it down.
     */
    private static final int max = 1600;

    /**
     * Called each time a folder is opened, replacing the previous click listener. With staged
     * items it asks for confirmation and then checks the limit including them. If that fails, the
     * popup stays open so picks can be unchecked. With nothing staged it only asks whether to
     * leave.
     */
    private void save() {
        saveImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filesNew.size() > 0) {
                    Home.getInstance.showDialog("Adjuntar", "¿Está seguro que desea adjuntar este archivo?", new Home.ListenerDialog() {
                        @Override
                        public void yes() {
                            if (checkLimit(true)) {
                                movefile();
                                if (event != null) {
                                    event.onFinish(filesAdd);
                                } else refreshList();
                                Home.getInstance.setPopup(0);
                            }
                        }

                        @Override
                        public void no() {
                        }
                    });
                } else Home.getInstance.showDialog("Adjuntar", "No se ha adjuntado ningun archivo\n¿Está seguro que desea salir?", new Home.ListenerDialog() {
                    @Override
                    public void yes() {
                        Home.getInstance.setPopup(0);
                    }

                    @Override
                    public void no() {
                    }
                });
            }
        });
    }

    /**
     * Rebuilds every row: saved files first, then attached ones, with tipo 1 shown in the image
     * row layout. Deleting a saved file asks for confirmation and calls delete on it. Deleting an
     * attached file happens at once, only removes it from the list, and notifies event.
     */
    private void refreshList() {
        dt.removeAllViews();
        for (final FileActividad fa : filesA) {
            View v = dt.addView(fa.tipo == 1 ? R.xml.row_image : R.xml.row_file);
            TextView tv = v.findViewById(R.id.idName);
            tv.setText(fa.nombre);
            v.findViewById(R.id.btnBorrar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Home.getInstance.showDialog("¿Desea borrar archivo permanentemente?", new Home.ListenerDialog() {
                        @Override
                        public void yes() {
                            filesA.remove(fa);
                            fa.delete();
                            refreshList();
                        }

                        @Override
                        public void no() {

                        }
                    });
                }
            });

        }
        for (final InfoFile f : filesAdd) {
            View v = dt.addView(f.tipo == 1 ? R.xml.row_image : R.xml.row_file);
            TextView tv = v.findViewById(R.id.idName);
            tv.setText(f.name);
            v.findViewById(R.id.btnBorrar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filesAdd.remove(f);
                    if (event != null) {
                        event.onFinish(filesAdd);
                    }
                    refreshList();
                }
            });
        }
    }

    /**
     * Groups every external image by bucket name. Rows arrive newest first by DATE_TAKEN, so
     * albums are ordered by their newest photo and the photos inside each album stay newest first.
     */
    private void getPhoneAlbums() {
        phoneAlbums = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String cName = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
        String[] projection = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DISPLAY_NAME};
        Uri externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String order = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        Cursor cursor = context.getContentResolver().query(externalContentUri, projection, null, null, order);

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(cName);
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                // DATA holds a file path. It becomes photoUri, which Glide loads and getStringFile
                // decodes from disk.
                int nameI = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                do {
                    String name = cursor.getString(nameIndex);
                    PhonePhoto photo = new PhonePhoto();
                    photo.photoUri = cursor.getString(dataIndex);
                    photo.name = cursor.getString(nameI);
                    // names mirrors the album names in phoneAlbums, and a repeated name is matched
                    // by a linear search through the albums.
                    if (!names.contains(name)) {
                        PhoneAlbum album = new PhoneAlbum();
                        album.setName(name);
                        album.addPhoto(photo);
                        phoneAlbums.add(album);
                        names.add(name);
                    } else {
                        for (PhoneAlbum album : phoneAlbums) {
                            if (album.getName().equals(name)) {
                                album.addPhoto(photo);
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Binds one album row with its name and photo count. The click handler opens that album's
     * photos in the same list and shows the confirm button.
     */
    private void confAlbum(PhoneAlbum album, View v, final int position) {
        TextView textName = v.findViewById(R.id.idNombre);
        textName.setText(album.getName());
        TextView tvSize = v.findViewById(R.id.idDirec);
        int countPhotos = album.getAlbumPhotos().size();
        tvSize.setText(context.getString(R.string.concat15, countPhotos));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured when the row was bound picks the album from phoneAlbums.
                AddFiles.this.album = phoneAlbums.get(position);
                files = new PhonePhoto().createList(AddFiles.this.album.getAlbumPhotos(), R.id.rcView, R.layout.row_img, new DB.RCAdapter.ListenerH() {
                    @Override
                    public void onCreate(Object obj, View v, int position) {
                        ConfPhoto((PhonePhoto) obj, v, position);
                    }
                });
                saveImg.setVisibility(View.VISIBLE);
                save();
            }
        });
    }

    /**
     * The checkbox mirrors photo.check, which lives on the PhonePhoto object and so survives
     * rebinding. Checking stages and encodes the photo at tap time. Unchecking removes the first
     * staged entry whose path matches.
     */
    private void ConfPhoto(final PhonePhoto photo, View v, final int position) {
        TextView textName = v.findViewById(R.id.idNombre);
        textName.setText(photo.name);
        CheckBox cbCheckBox = v.findViewById(R.id.checkBox1);
        cbCheckBox.setChecked(photo.check);
        // The item at this position of the current album is the same photo that was passed in.
        Glide.with(v).load(album.getAlbumPhotos().get(position).photoUri).into((ImageView) v.findViewById(R.id.icoIndicador));
        new BtnAddFile(photo, v, R.id.checkBox1, new BtnAddFile.BtnListener() {
            @Override
            public void onClick(View v, View icoIndicador, PhonePhoto photo) {
                photo.check = !photo.check;
                if (!photo.check) {
                    for (int i = 0; i < filesNew.size(); i++) {
                        if (filesNew.get(i).path.equals(photo.photoUri)) {
                            filesNew.remove(i);
                            break;
                        }
                    }
                } else {
                    // The extension is taken from the text after the last dot of the display name,
                    // so "IMG_1.jpg" gives ".jpg". A name without a dot gives "." followed by the
                    // whole name.
                    String[] aux = photo.name.split("\\.");
                    createInfoFile(photo.photoUri, "." + aux[aux.length - 1], 1);
                }
            }
        });
    }

    /**
     * Same grouping as getPhoneAlbums, but over the media store Files table and filtered by the
     * extension clause from getExtDoc.
     */
    private void getDocs() {
        phoneDocFolders = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String cName = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
        String[] projection = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DISPLAY_NAME};
        Uri fileUri = MediaStore.Files.getContentUri("external");
        String order = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        Cursor cursor = context.getContentResolver().query(fileUri, projection, getExtDoc(), null, order);

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(cName);
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int nameI = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                do {
                    String name = cursor.getString(nameIndex);
                    PhoneDoc doc = new PhoneDoc();
                    doc.docUri = cursor.getString(dataIndex);
                    doc.name = cursor.getString(nameI);
                    if (doc.name == null) {
                        // Falls back to the last path segment, keeping its leading slash:
                        // "/sdcard/a.pdf" gives "/a.pdf".
                        doc.name = doc.docUri.substring(doc.docUri.lastIndexOf("/"));
                    }
                    if (!names.contains(name)) {
                        PhoneDocFolder f = new PhoneDocFolder();
                        f.setName(name);
                        f.addDoc(doc);
                        phoneDocFolders.add(f);
                        names.add(name);
                    } else {
                        for (PhoneDocFolder docFolder : phoneDocFolders) {
                            if (docFolder.getName().equals(name)) {
                                docFolder.addDoc(doc);
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Joins one LIKE test per EnumGlobal.MimeTypeDoc value with "or", using each value's string
     * form. For two values A and B it gives " _data LIKE '%.A' or _data LIKE '%.B'".
     */
    private String getExtDoc() {
        StringBuilder str = new StringBuilder();
        boolean first = true;
        for (EnumGlobal.MimeTypeDoc doc : EnumGlobal.getMineTypeDoc()) {
            if (first) {
                str.append(" _data LIKE '%.").append(doc).append("'");
                first = false;
            } else {
                str.append(" or _data LIKE '%.").append(doc).append("'");
            }
        }
        return str.toString();
    }

    /**
     * Same as confAlbum, but for a document folder. Opening the folder lists its documents and
     * shows the confirm button.
     */
    private void confFolder(PhoneDocFolder folder, View v, final int position) {
        TextView textName = v.findViewById(R.id.idNombre);
        textName.setText(folder.getName());
        TextView tvSize = v.findViewById(R.id.idDirec);
        int countDoc = folder.getFolderDoc().size();
        tvSize.setText(context.getString(R.string.concat15, countDoc));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFiles.this.folderDoc = phoneDocFolders.get(position);
                files = new PhoneDoc().createList(AddFiles.this.folderDoc.getFolderDoc(), R.id.rcView, R.layout.row_img, new DB.RCAdapter.ListenerH() {
                    @Override
                    public void onCreate(Object obj, View v, int position) {
                        confDoc((PhoneDoc) obj, v, position);
                    }
                });
                saveImg.setVisibility(View.VISIBLE);
                save();
            }
        });
    }

    /**
     * The icon is chosen from the file name. Checked documents are staged with minetypeDoc 0, so
     * their bytes are stored without image processing.
     */
    private void confDoc(final PhoneDoc doc, View v, final int position) {
        TextView textName = v.findViewById(R.id.idNombre);
        textName.setText(doc.name);
        CheckBox cbCheckBox = v.findViewById(R.id.checkBox1);
        cbCheckBox.setChecked(doc.check);

        ImageView iv = v.findViewById(R.id.icoIndicador);
        iv.setImageResource(EnumGlobal.getIcoMineTypeDocByName(doc.name));
        new BtnAddFile(doc, v, R.id.checkBox1, new BtnAddFile.BtnListenerDoc() {
            @Override
            public void onClick(View v, View icoIndicador, PhoneDoc doc) {
                doc.check = !doc.check;
                if (!doc.check) {
                    for (int i = 0; i < filesNew.size(); i++) {
                        if (filesNew.get(i).path.equals(doc.docUri)) {
                            filesNew.remove(i);
                            break;
                        }
                    }
                } else {
                    String[] aux = doc.name.split("\\.");
                    createInfoFile(doc.docUri, "." + aux[aux.length - 1], 0);
                }
            }
        });
    }
}
