/*
 * Builds ViewModels from the AppContainer provided through LocalContainer. containerViewModel
 * wraps the caller's create lambda in a factory and lets viewModel reuse any instance already
 * stored under the same class and key.
 */
package app.aldebex.senior.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.aldebex.senior.AppContainer

/**
 * CompositionLocal でコンテナを配る。
 */
val LocalContainer = staticCompositionLocalOf<AppContainer> {
    // Reading LocalContainer with no provider above the caller throws this error.
    error("AppContainer not provided")
}

@Composable
inline fun <reified VM : ViewModel> containerViewModel(
    key: String? = null,
    noinline create: (AppContainer, SavedStateHandle) -> VM,
): VM {
    val container = LocalContainer.current
    val owner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // The create lambda runs only when the store has no instance, and receives the container and a
    // SavedStateHandle built from the creation extras.
    val factory = InitializerViewModelFactoryBuilder()
        .apply { addInitializer(VM::class) { create(container, createSavedStateHandle()) } }
        .build()
    // Owner-supplied extras carry the entries createSavedStateHandle reads; CreationExtras.Empty
    // has none of them.
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    return viewModel(VM::class, owner, key, factory, extras)
}
