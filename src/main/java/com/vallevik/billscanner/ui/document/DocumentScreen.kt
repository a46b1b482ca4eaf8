package com.vallevik.billscanner.ui.document

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import java.util.concurrent.CancellationException

/** Tests find the document's image (or what stands in its place) by this tag. */
const val DOCUMENT_IMAGE_TAG = "document-image"

/** A bill's source document, full screen, under its [label]. [url] may be a server path. */
@Composable
fun DocumentScreen(url: String, label: String, onBack: () -> Unit) {
    Scaffold(topBar = { BackTopBar(label.ifBlank { "Document" }, onBack) }) { padding ->
        DocumentImage(url, label, Modifier.fillMaxSize().padding(padding))
    }
}

/**
 * The image behind a source link, fetched with the signed-in client, so the server's documents
 * load with the user's token. Shows a spinner while loading and a line when it cannot be had.
 */
@Composable
fun DocumentImage(url: String, label: String, modifier: Modifier = Modifier) {
    val container = appContainer()
    val context = LocalContext.current
    val loader = remember(container) {
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { container.aoa.imageClient })) }
            .build()
    }
    // The repository turns a server path into what the loader can fetch (a full URL).
    val model by produceState<Any?>(null, url) {
        value = try {
            container.aoa.current().imageModel(url)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w(TAG, "No image model for $url: ${e.message}")
            url
        }
    }
    var state by remember(url) { mutableStateOf<AsyncImagePainter.State>(AsyncImagePainter.State.Empty) }
    Box(modifier.testTag(DOCUMENT_IMAGE_TAG), contentAlignment = Alignment.Center) {
        if (url.isBlank()) {
            Text("This document has no address.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Box
        }
        model?.let {
            AsyncImage(
                model = it,
                contentDescription = label.ifBlank { "Source document" },
                imageLoader = loader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                onState = { s ->
                    state = s
                    if (s is AsyncImagePainter.State.Error) AppLog.w(TAG, "Document $url failed: ${s.result.throwable.message}")
                },
            )
        }
        when (state) {
            is AsyncImagePainter.State.Error -> {
                Text(
                    "The document could not be loaded.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(24.dp),
                )
            }
            is AsyncImagePainter.State.Success -> Unit
            else -> CircularProgressIndicator()
        }
    }
}

private const val TAG = "Document"
