/*
 * Shows two Compose dialogs. The first renders a QR bitmap from a string and offers to copy that
 * string. The second asks for camera permission, streams back-camera frames through CameraX into
 * an ML Kit QR-only scanner, and hands the first non-blank value to onQrScanned before calling
 * onDismiss. A text field lets the user paste a value by hand instead. The scanner dialog keeps
 * one analysis executor and one scanner client for its whole time in composition and releases
 * them, together with all camera bindings, when it leaves. isScanComplete is shared between the
 * camera callbacks and the composition so that only one scanned result is delivered.
 */
package com.example.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.R
import com.example.core.QrCodeUtils
import com.example.ui.theme.DlRadius
import com.example.ui.theme.DlSizing
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

/**
 * Dialog presenting a generated QR code with a button to copy its content.
 */
@Composable
fun QrDisplayDialog(
    title: String,
    qrContent: String,
    subtitle: String,
    onDismiss: () -> Unit
) {
    val tokens = LocalDlTokens.current
    val clipboardManager = LocalClipboardManager.current
    // The bitmap is rebuilt only when qrContent changes, not on every recomposition. It is
    // generated at 540 pixels and drawn at 200dp, so it is usually scaled down rather than up on
    // common screen densities.
    val qrBitmap = remember(qrContent) {
        QrCodeUtils.generateQrBitmap(qrContent, sizePx = 540)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsQrScannerDialogKt.CloseButtonContent)
        },
        title = {
            Text(
                text = title,
                color = tokens.textPrimary
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // When generation yields null, the framed QR card is left out, but the subtitle
                // and the copy button still appear.
                if (qrBitmap != null) {
                    Surface(
                        shape = RoundedCornerShape(DlRadius.sheet),
                        color = tokens.qrCanvas,
                        border = BorderStroke(DlSizing.divider, tokens.hairline)
                    ) {
                        // The 220dp box minus 10dp padding on each side leaves exactly 200dp,
                        // which matches the Image size, so the code sits inside a uniform quiet
                        // margin.
                        Box(
                            modifier = Modifier
                                .size(220.dp)
                                .padding(10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                bitmap = qrBitmap.asImageBitmap(),
                                contentDescription = stringResource(R.string.qr_display_cd),
                                modifier = Modifier.size(200.dp)
                            )
                        }
                    }
                }

                Text(
                    text = subtitle,
                    color = tokens.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )

                // Copies the raw qrContent string, not the image, so the user can paste the value
                // elsewhere.
                DlSecondaryButton(
                    text = stringResource(R.string.devices_copy_qr_uri),
                    onClick = {
                        clipboardManager.setText(AnnotatedString(qrContent))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = Icons.Filled.ContentCopy
                )
            }
        },
        containerColor = tokens.surfaceElevated
    )
}

/**
 * QR scanner dialog using CameraX and ML Kit barcode scanning, with manual entry as a fallback.
 */
@Composable
fun QrScannerDialog(
    title: String = stringResource(R.string.qr_scanner_default_title),
    hint: String = stringResource(R.string.qr_scanner_default_hint),
    onDismiss: () -> Unit,
    onQrScanned: (String) -> Unit
) {
    val tokens = LocalDlTokens.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Permission is read once, at first composition. After that only the launcher result below
    // changes it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // When non-null, this is shown in red under the camera area. It is set both by a permission
    // denial and by a camera binding failure.
    var cameraError by remember { mutableStateOf<String?>(null) }
    var manualQrUri by remember { mutableStateOf("") }
    // This is checked before a frame is sent to ML Kit, which skips needless work, and again in
    // the success listener, so onQrScanned fires at most once per dialog.
    var isScanComplete by remember { mutableStateOf(false) }

    // A denial stores a message in cameraError, and the permission card remains visible so the
    // user can try again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
        if (!granted) {
            cameraError = context.getString(R.string.qr_camera_denied)
        }
    }

    // A single thread runs the analyzer, so frames are handed to ML Kit one at a time. It is
    // remembered across recompositions and shut down only in onDispose.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    // Restricting the client to QR format means other barcode types in view are never reported.
    val barcodeScanner = remember {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        BarcodeScanning.getClient(options)
    }

    // The Unit key makes this effect run once per dialog, so cleanup happens only when the dialog
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // Marks the dialog as finished so a provider listener still queued will not bind.
            isScanComplete = true
            try {
                // get() blocks until the provider future completes. unbindAll releases every use
                // case bound through this process's provider, not just this dialog's. Exceptions
                // are swallowed so that the scanner and executor below are still released.
                val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                cameraProviderFuture.get().unbindAll()
            } catch (e: Exception) {
                // ignore unbind errors
            }
            barcodeScanner.close()
            cameraExecutor.shutdown()
        }
    }

    // This is read here because the Canvas draw scope below is not composable and cannot read
    // MaterialTheme itself.
    val primaryColor = MaterialTheme.colorScheme.primary

    // The confirm button is enabled only when the manual field is non-blank. It passes the trimmed
    // text to onQrScanned and then dismisses, the same order the camera path uses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                modifier = Modifier.testTag("submit_manual_qr_button"),
                enabled = manualQrUri.isNotBlank(),
                onClick = {
                    onQrScanned(manualQrUri.trim())
                    onDismiss()
                },
                shape = RoundedCornerShape(DlRadius.md),
                content = ComposableSingletonsQrScannerDialogKt.ProcessButtonContent
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsQrScannerDialogKt.CancelButtonContent)
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.QrCodeScanner,
                    contentDescription = null,
                    tint = primaryColor
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = title,
                    color = tokens.textPrimary
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = hint,
                    color = tokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )

                // A live preview is shown only with permission. Otherwise a rationale card with a
                // request button takes its place.
                if (hasCameraPermission) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(210.dp)
                            .clip(RoundedCornerShape(DlRadius.lg))
                            .background(tokens.overlayBackdrop),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The factory runs once when the view is first created. It returns the
                        // PreviewView at once and binds the camera later, on the main executor,
                        // once the provider future completes.
                        AndroidView(
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("qr_camera_preview"),
                            factory = { ctx ->
                                val previewView = PreviewView(ctx)
                                val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
                                cameraProviderFuture.addListener({
                                    // Failures in getting the provider or binding the use cases go
                                    // to cameraError. A generic string is used when the exception
                                    // has no localized message.
                                    try {
                                        if (isScanComplete) return@addListener
                                        val cameraProvider = cameraProviderFuture.get()
                                        val preview = Preview.Builder().build().also {
                                            it.setSurfaceProvider(previewView.surfaceProvider)
                                        }

                                        // With KEEP_ONLY_LATEST, frames that arrive while the
                                        // analyzer still holds an image are dropped. The proxy is
                                        // closed only after ML Kit finishes, so scanning never
                                        // queues a backlog.
                                        val imageAnalysis = ImageAnalysis.Builder()
                                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                            .build()

                                        imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
                                            val mediaImage = imageProxy.image
                                            // Each ImageProxy must be closed exactly once or
                                            // CameraX stops delivering frames. Frames without an
                                            // image, or frames after a result, are therefore
                                            // closed right away in the else branch.
                                            if (mediaImage != null && !isScanComplete) {
                                                val inputImage = InputImage.fromMediaImage(
                                                    mediaImage,
                                                    imageProxy.imageInfo.rotationDegrees
                                                )
                                                // Processing is asynchronous. The complete listener
                                                // fires after success or failure, so the frame is
                                                // freed on either outcome.
                                                barcodeScanner.process(inputImage)
                                                    .addOnSuccessListener { barcodes ->
                                                        val code = barcodes.firstOrNull { !it.rawValue.isNullOrBlank() }?.rawValue
                                                        if (!code.isNullOrBlank() && !isScanComplete) {
                                                            // The flag is set before the callbacks run, so any
                                                            // later frame or listener sees the scan as finished
                                                            // even before the dialog is removed.
                                                            isScanComplete = true
                                                            onQrScanned(code)
                                                            onDismiss()
                                                        }
                                                    }
                                                    .addOnCompleteListener {
                                                        imageProxy.close()
                                                    }
                                            } else {
                                                imageProxy.close()
                                            }
                                        }

                                        // Clearing earlier bindings first avoids a conflict when
                                        // the same use cases are bound again. bindToLifecycle then
                                        // starts and stops the camera with the composition's
                                        // lifecycle owner.
                                        cameraProvider.unbindAll()
                                        cameraProvider.bindToLifecycle(
                                            lifecycleOwner,
                                            CameraSelector.DEFAULT_BACK_CAMERA,
                                            preview,
                                            imageAnalysis
                                        )
                                    } catch (e: Exception) {
                                        cameraError = e.localizedMessage ?: context.getString(R.string.qr_camera_unavailable)
                                    }
                                }, ContextCompat.getMainExecutor(ctx))
                                previewView
                            }
                        )

                        // Corner brackets framing the scan area
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val stroke = 3.dp.toPx()
                            val corner = 24.dp.toPx()
                            val inset = 26.dp.toPx()
                            // The bracket box is centred with a half-width of min(68dp, centre
                            // minus 26dp). At 300px width and density 1: centre 150, min(68, 124)
                            // = 68, so left = 82 and right = 218. At 100px width: min(68, 24) =
                            // 24, so left = 26, which keeps the brackets inside the inset.
                            val left = (size.width / 2f) - (68.dp.toPx()).coerceAtMost((size.width / 2f) - inset)
                            val right = size.width - left
                            val top = inset
                            // The vertical span is the box height minus the inset at each end.
                            // With the 210dp box that is 158dp, and each bracket arm is 24dp long.
                            val bottom = size.height - inset
                            val lineColor = primaryColor

                            // Top-left corner: one arm runs right and one runs down from the same
                            // point.
                            drawLine(lineColor, Offset(left, top), Offset(left + corner, top), stroke, StrokeCap.Round)
                            drawLine(lineColor, Offset(left, top), Offset(left, top + corner), stroke, StrokeCap.Round)

                            // Top-right corner, mirrored horizontally around the centre.
                            drawLine(lineColor, Offset(right, top), Offset(right - corner, top), stroke, StrokeCap.Round)
                            drawLine(lineColor, Offset(right, top), Offset(right, top + corner), stroke, StrokeCap.Round)

                            // Bottom-left corner, with the vertical arm pointing up.
                            drawLine(lineColor, Offset(left, bottom), Offset(left + corner, bottom), stroke, StrokeCap.Round)
                            drawLine(lineColor, Offset(left, bottom), Offset(left, bottom - corner), stroke, StrokeCap.Round)

                            // Bottom-right corner, mirrored on both axes.
                            drawLine(lineColor, Offset(right, bottom), Offset(right - corner, bottom), stroke, StrokeCap.Round)
                            drawLine(lineColor, Offset(right, bottom), Offset(right, bottom - corner), stroke, StrokeCap.Round)
                        }
                    }
                } else {
                    // Fallback card shown when camera permission is not granted. It explains why
                    // the camera is needed.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(DlRadius.pillInput),
                        color = tokens.surfaceCard,
                        border = BorderStroke(DlSizing.divider, tokens.hairline)
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(DlSpacing.sm)
                        ) {
                            Text(
                                text = stringResource(R.string.qr_camera_permission_rationale),
                                color = tokens.textSecondary,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // This launches the system permission prompt. The result returns
                            // through permissionLauncher, which flips hasCameraPermission and so
                            // swaps this card for the preview.
                            Button(
                                modifier = Modifier.testTag("grant_camera_qr_button"),
                                onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                                shape = RoundedCornerShape(DlRadius.md),
                                content = ComposableSingletonsQrScannerDialogKt.EnableCameraButtonContent
                            )
                        }
                    }
                }

                // The error is shown whether or not permission is held, so a denial message stays
                // visible under the rationale card.
                cameraError?.let { errMsg ->
                    Text(
                        text = errMsg,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // The manual field is always shown, even while the camera runs. Its text alone
                // decides whether the confirm button is enabled.
                DlTextField(
                    value = manualQrUri,
                    onValueChange = { manualQrUri = it },
                    modifier = Modifier.testTag("manual_qr_uri_input"),
                    label = stringResource(R.string.qr_paste_label)
                )
            }
        },
        containerColor = tokens.surfaceElevated
    )
}
