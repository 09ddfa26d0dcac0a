/*
 * Bridges a Unity photo request to the device: onCreate opens the camera or the gallery according
 * to the "type" extra, and onActivityResult copies what comes back into the file named by the
 * "path" extra, reports to Unity and finishes. The camera branch compresses the returned bitmap to
 * JPEG at quality 100, and the gallery branch copies the picked content stream in 8192-byte
 * chunks.
 */
package com.seltebex.texaspoker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Started by ToolsPlugin.SelectPhoto: takes a picture ("camera") or picks one from the gallery,
 * writes it to "path" and answers OnSelectPhoto to "scriptObj" with the path, or "" when cancelled.
 */
public class SelectPhoto extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent;
		// Only the exact text "camera" picks the camera; any other or missing type opens the
		// gallery.
		if ("camera".equals(getIntent().getStringExtra("type")))
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		else
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		String path = getIntent().getStringExtra("path");
		String result = "";
		if (resultCode == RESULT_OK && data != null)
		{
			try
			{
				FileOutputStream out = new FileOutputStream(path);
				if ("camera".equals(getIntent().getStringExtra("type")))
				{
					Bitmap bitmap = (Bitmap) data.getExtras().get("data");
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
				else
				{
					InputStream in = getContentResolver().openInputStream(data.getData());
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0)
						out.write(buffer, 0, count);
					in.close();
				}
				out.close();
				// Set only after the output stream has closed without error, so any failure above
				// reports the empty string.
				result = path;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		UnityPlayer.UnitySendMessage(getIntent().getStringExtra("scriptObj"), "OnSelectPhoto", result);
		finish();
	}
}
