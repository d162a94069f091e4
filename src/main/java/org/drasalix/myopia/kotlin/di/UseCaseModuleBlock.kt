/*
 * Builds Koin bean definitions by hand for the domain use cases and adds them to whatever module
 * it is applied to. The object is a Function1<Module, Unit>, the same type as Koin's Module.() ->
 * Unit declaration block, so invoke runs once per module it is applied to. Each run block fills
 * one BeanDefinition with no scope name, no qualifier, the use case class as its key, a prebuilt
 * Function2 that creates the instance, and the Factory kind, then declares it. No state is shared
 * beyond the target module, and because no definition is called here, declaration order does not
 * set the order in which dependencies are built.
 */
package org.drasalix.myopia.kotlin.di

import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.DefinitionFactory
import org.koin.core.definition.Kind
import org.koin.core.definition.Kind.Factory
import org.koin.core.definition.Options
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.drasalix.myopia.kotlin.domain.uc.center.AddCenter
import org.drasalix.myopia.kotlin.domain.uc.center.CreateAppointment
import org.drasalix.myopia.kotlin.domain.uc.center.DeleteAppointment
import org.drasalix.myopia.kotlin.domain.uc.center.DisconnectCenter
import org.drasalix.myopia.kotlin.domain.uc.center.GetAvailableAppointmentHours
import org.drasalix.myopia.kotlin.domain.uc.center.GetAvailableServices
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainAppointments
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenter
import org.drasalix.myopia.kotlin.domain.uc.center.ObtainCenters
import org.drasalix.myopia.kotlin.domain.uc.center.PutAppointmentEdit
import org.drasalix.myopia.kotlin.domain.uc.center.PutAppointmentReview
import org.drasalix.myopia.kotlin.domain.uc.conditions.AcceptTerms
import org.drasalix.myopia.kotlin.domain.uc.conditions.ObtainConditions
import org.drasalix.myopia.kotlin.domain.uc.profile.AssignSupervisor
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.CreateProfileV2
import org.drasalix.myopia.kotlin.domain.uc.profile.DeleteProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.EditProfile
import org.drasalix.myopia.kotlin.domain.uc.profile.GetBlinkChecks
import org.drasalix.myopia.kotlin.domain.uc.profile.GetCalibration
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfiguration
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfessionalConfigurationSync
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileData
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfileDataSync
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProfilesData
import org.drasalix.myopia.kotlin.domain.uc.profile.GetProtection
import org.drasalix.myopia.kotlin.domain.uc.profile.GetVisualChecks
import org.drasalix.myopia.kotlin.domain.uc.profile.SetBlinkCheck
import org.drasalix.myopia.kotlin.domain.uc.profile.SetCalibration
import org.drasalix.myopia.kotlin.domain.uc.profile.SetVisualCheck
import org.drasalix.myopia.kotlin.domain.uc.profile.UploadAvatar
import org.drasalix.myopia.kotlin.domain.uc.user.FacebookSignInCase
import org.drasalix.myopia.kotlin.domain.uc.user.GoogleSignInCase
import org.drasalix.myopia.kotlin.domain.uc.user.LendDeviceFinish
import org.drasalix.myopia.kotlin.domain.uc.user.LendDeviceStart
import org.drasalix.myopia.kotlin.domain.uc.user.Logout
import org.drasalix.myopia.kotlin.domain.uc.user.PetitionLogout
import org.drasalix.myopia.kotlin.domain.uc.user.PetitionProtection
import org.drasalix.myopia.kotlin.domain.uc.user.PetitionRecalibration
import org.drasalix.myopia.kotlin.domain.uc.user.RecoverPassword
import org.drasalix.myopia.kotlin.domain.uc.user.SelectProfile
import org.drasalix.myopia.kotlin.domain.uc.user.SendUrlCampaign
import org.drasalix.myopia.kotlin.domain.uc.user.SignIn
import org.drasalix.myopia.kotlin.domain.uc.user.SignUp
import org.drasalix.myopia.kotlin.domain.uc.user.SocialSignInCase
import org.drasalix.myopia.kotlin.domain.uc.user.UserAccess
import org.drasalix.myopia.kotlin.domain.uc.user.Utils
import org.koin.core.module.Module

/** Registers every use case of the app as an unqualified Koin factory. */
internal object UseCaseModuleBlock : Function1<Module, Unit> {
    /**
     * Declares 47 definitions into module, one per run block, each keyed by its class alone.
     * Calling invoke twice on the same module declares every class again, and with override off
     * the first repeated class is rejected as a clash rather than replaced.
     */
    override fun invoke(
        module: Module,
    ) {
        // Each run block keeps its locals private, so the next block can reuse the same names; the
        // block's result is discarded.
        run {
            // A null scope name puts the definition in the root scope, so it resolves from the
            // global Koin context rather than only inside a named scope.
            val scopeQualifier = null
            // Reusing that null as the qualifier means lookups match on the class alone. Any other
            // unqualified AssignSupervisor definition in the same module would collide with this
            // one.
            val qualifier: Qualifier? = scopeQualifier
            // The explicit Function2<Scope, DefinitionParameters, T> type is Koin's definition
            // shape. It is called with the resolving scope and the parameters given to get, and
            // the declared type makes the compiler check that AssignSupervisorFactory returns an
            // AssignSupervisor.
            val definition: Function2<Scope, DefinitionParameters, AssignSupervisor> = AssignSupervisorFactory
            val factory = DefinitionFactory
            // Kind.Factory makes Koin call the definition on every resolution, so each injection
            // gets a new AssignSupervisor instead of one shared single.
            val kind: Kind = Factory
            // The class given here is the primary type used as the lookup key. No secondary types
            // are bound, so asking for a supertype or interface of AssignSupervisor will not find
            // this entry.
            val definition1 = BeanDefinition<AssignSupervisor>(scopeQualifier, qualifier, AssignSupervisor::class)
            // Both definition and kind are set before declaration, because the module stores this
            // bean as it is and Koin later calls definition when an instance is needed.
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            // override = false stops this declaration from silently replacing an existing
            // definition with the same class and qualifier. A duplicate is reported as a clash
            // instead.
            module1.declareDefinition(definition1, Options(override = false))
        }
        // GetProfilesData goes through the same steps. Its class differs from GetProfileData in
        // the next block, so the two keys never collide.
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, GetProfilesData> = GetProfilesDataFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetProfilesData>(scopeQualifier, qualifier, GetProfilesData::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        // GetProfileData has its own entry here, and GetProfileDataSync gets a separate one
        // further down. Asking for one never yields the other.
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, GetProfileData> = GetProfileDataFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetProfileData>(scopeQualifier, qualifier, GetProfileData::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // GoogleSignInCaseDefinition is used exactly like the *Factory objects. The block
            // depends only on its Function2 type, not on its name.
            val definition: Function2<Scope, DefinitionParameters, GoogleSignInCase> = GoogleSignInCaseDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GoogleSignInCase>(scopeQualifier, qualifier, GoogleSignInCase::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        // FacebookSignInCase is keyed only by its own class. It is not bound as SocialSignInCase,
        // which gets its own definition later.
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, FacebookSignInCase> = FacebookSignInCaseDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<FacebookSignInCase>(scopeQualifier, qualifier, FacebookSignInCase::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        // Logout and PetitionLogout are registered separately, so either can be injected without
        // the other.
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, Logout> = LogoutDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<Logout>(scopeQualifier, qualifier, Logout::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // Because of the Factory kind, RecoverPasswordDefinition is invoked anew on each
            // request, and each RecoverPassword it returns belongs to the caller that asked for
            // it.
            val definition: Function2<Scope, DefinitionParameters, RecoverPassword> = RecoverPasswordDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<RecoverPassword>(scopeQualifier, qualifier, RecoverPassword::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // SignInDefinition is only stored here. Any dependencies it resolves from its Scope
            // receiver are looked up when SignIn is requested, not when this block runs.
            val definition: Function2<Scope, DefinitionParameters, SignIn> = SignInDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<SignIn>(scopeQualifier, qualifier, SignIn::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // A failure inside SignUpFactory shows up when SignUp is requested, not while this
            // module is being declared, because the function is never called in this object.
            val definition: Function2<Scope, DefinitionParameters, SignUp> = SignUpFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<SignUp>(scopeQualifier, qualifier, SignUp::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        // ObtainConditions and AcceptTerms are declared back to back but stay independent entries;
        // nothing here ties one definition to the other.
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, ObtainConditions> = ObtainConditionsFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<ObtainConditions>(scopeQualifier, qualifier, ObtainConditions::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // Parameters given at the call site, for example get { parametersOf(x) }, reach
            // AcceptTermsFactory as its DefinitionParameters argument. This block supplies none of
            // its own.
            val definition: Function2<Scope, DefinitionParameters, AcceptTerms> = AcceptTermsFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<AcceptTerms>(scopeQualifier, qualifier, AcceptTerms::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // UserAccess, like every entry here, has a null qualifier. A second UserAccess variant
            // could only coexist with this one under a named qualifier.
            val definition: Function2<Scope, DefinitionParameters, UserAccess> = UserAccessFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<UserAccess>(scopeQualifier, qualifier, UserAccess::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        // CreateProfile and CreateProfileV2 are distinct classes with distinct entries, so both
        // stay resolvable at the same time.
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, CreateProfile> = CreateProfileFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<CreateProfile>(scopeQualifier, qualifier, CreateProfile::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // CreateProfileV2 is not bound to CreateProfile. Code asking for CreateProfile gets
            // the instance built by CreateProfileFactory, never this one.
            val definition: Function2<Scope, DefinitionParameters, CreateProfileV2> = CreateProfileV2Factory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<CreateProfileV2>(scopeQualifier, qualifier, CreateProfileV2::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // EditProfile gets a fresh instance per request, so two callers resolving it do not
            // share one object.
            val definition: Function2<Scope, DefinitionParameters, EditProfile> = EditProfileFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<EditProfile>(scopeQualifier, qualifier, EditProfile::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // Changing this kind to a single would make SelectProfile shared by all callers. Every
            // block in this object keeps Factory, so such a change would make this entry the only
            // exception.
            val definition: Function2<Scope, DefinitionParameters, SelectProfile> = SelectProfileFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<SelectProfile>(scopeQualifier, qualifier, SelectProfile::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        // ObtainCenters (plural) and ObtainCenter, declared later, are different keys. Mixing them
        // up at an injection site fails at resolution with no definition found.
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, ObtainCenters> = ObtainCentersFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<ObtainCenters>(scopeQualifier, qualifier, ObtainCenters::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // AddCenter and DisconnectCenter are registered as separate factories, and nothing
            // here links their lifetimes or the order in which they are used.
            val definition: Function2<Scope, DefinitionParameters, AddCenter> = AddCenterFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<AddCenter>(scopeQualifier, qualifier, AddCenter::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, DisconnectCenter> = DisconnectCenterFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<DisconnectCenter>(scopeQualifier, qualifier, DisconnectCenter::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // GetProfessionalConfiguration and GetProfessionalConfigurationSync are two classes
            // with two definitions. The Sync entry is declared near the end, and neither one
            // resolves to the other.
            val definition: Function2<Scope, DefinitionParameters, GetProfessionalConfiguration> = GetProfessionalConfigurationFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetProfessionalConfiguration>(scopeQualifier, qualifier, GetProfessionalConfiguration::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // SocialSignInCaseFactory is the only source for SocialSignInCase. The Google and
            // Facebook entries above are keyed by their own classes and are not bound to this
            // type.
            val definition: Function2<Scope, DefinitionParameters, SocialSignInCase> = SocialSignInCaseFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<SocialSignInCase>(scopeQualifier, qualifier, SocialSignInCase::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // GetProtection and PetitionProtection are declared apart, and each is looked up by
            // its own class.
            val definition: Function2<Scope, DefinitionParameters, GetProtection> = GetProtectionFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetProtection>(scopeQualifier, qualifier, GetProtection::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // Utils is registered as a Factory like the rest, so it is built on every request
            // rather than kept as one shared object.
            val definition: Function2<Scope, DefinitionParameters, Utils> = UtilsFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<Utils>(scopeQualifier, qualifier, Utils::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // ObtainCenter (singular) is distinct from the ObtainCenters entry above; each
            // definition answers only to its own class.
            val definition: Function2<Scope, DefinitionParameters, ObtainCenter> = ObtainCenterFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<ObtainCenter>(scopeQualifier, qualifier, ObtainCenter::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // UploadAvatarFactory is resolved lazily like the others, so whatever it needs from
            // the scope must already be declared in some loaded module by the time UploadAvatar is
            // first requested.
            val definition: Function2<Scope, DefinitionParameters, UploadAvatar> = UploadAvatarFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<UploadAvatar>(scopeQualifier, qualifier, UploadAvatar::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // DeleteProfile follows the same root-scope, unqualified, Factory pattern. Declaring
            // it again in another loaded module with override off would raise a clash when the
            // modules are combined.
            val definition: Function2<Scope, DefinitionParameters, DeleteProfile> = DeleteProfileFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<DeleteProfile>(scopeQualifier, qualifier, DeleteProfile::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // PetitionProtection is a separate key from GetProtection; requesting one never builds
            // the other.
            val definition: Function2<Scope, DefinitionParameters, PetitionProtection> = PetitionProtectionFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<PetitionProtection>(scopeQualifier, qualifier, PetitionProtection::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // SetCalibration and GetCalibration, next block, are separate factories. Any data they
            // share must come from dependencies their functions resolve, since this module shares
            // nothing between them.
            val definition: Function2<Scope, DefinitionParameters, SetCalibration> = SetCalibrationFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<SetCalibration>(scopeQualifier, qualifier, SetCalibration::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, GetCalibration> = GetCalibrationFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetCalibration>(scopeQualifier, qualifier, GetCalibration::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // LendDeviceStart and LendDeviceFinish are unrelated entries here. This module imposes
            // no order on creating or calling them.
            val definition: Function2<Scope, DefinitionParameters, LendDeviceStart> = LendDeviceStartFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<LendDeviceStart>(scopeQualifier, qualifier, LendDeviceStart::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, LendDeviceFinish> = LendDeviceFinishFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<LendDeviceFinish>(scopeQualifier, qualifier, LendDeviceFinish::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // GetProfileDataSync is the Sync counterpart of GetProfileData above, but it is keyed
            // by its own class, so each injection site picks one explicitly.
            val definition: Function2<Scope, DefinitionParameters, GetProfileDataSync> = GetProfileDataSyncFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetProfileDataSync>(scopeQualifier, qualifier, GetProfileDataSync::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // GetProfessionalConfigurationSyncFactory must return exactly this Sync class; the
            // typed local makes a mismatch fail at compile time rather than at resolution.
            val definition: Function2<Scope, DefinitionParameters, GetProfessionalConfigurationSync> = GetProfessionalConfigurationSyncFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetProfessionalConfigurationSync>(scopeQualifier, qualifier, GetProfessionalConfigurationSync::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // GetVisualChecks here and SetVisualCheck two blocks below are registered
            // independently, as are the blink-check pair at the end.
            val definition: Function2<Scope, DefinitionParameters, GetVisualChecks> = GetVisualChecksFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetVisualChecks>(scopeQualifier, qualifier, GetVisualChecks::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // SendUrlCampaign is built by SendUrlCampaignFactory on each request. Arguments it
            // needs per call can only arrive through DefinitionParameters or the resolved
            // instance's own methods.
            val definition: Function2<Scope, DefinitionParameters, SendUrlCampaign> = SendUrlCampaignFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<SendUrlCampaign>(scopeQualifier, qualifier, SendUrlCampaign::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            val definition: Function2<Scope, DefinitionParameters, SetVisualCheck> = SetVisualCheckFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<SetVisualCheck>(scopeQualifier, qualifier, SetVisualCheck::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // PetitionLogout is keyed apart from Logout, so swapping one for the other at an
            // injection site changes which factory runs.
            val definition: Function2<Scope, DefinitionParameters, PetitionLogout> = PetitionLogoutFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<PetitionLogout>(scopeQualifier, qualifier, PetitionLogout::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // PetitionRecalibration has its own entry and is not bound to SetCalibration or
            // GetCalibration.
            val definition: Function2<Scope, DefinitionParameters, PetitionRecalibration> = PetitionRecalibrationFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<PetitionRecalibration>(scopeQualifier, qualifier, PetitionRecalibration::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // CreateAppointment starts the group of appointment use cases. Each one in the group
            // is still a standalone unqualified factory.
            val definition: Function2<Scope, DefinitionParameters, CreateAppointment> = CreateAppointmentFactory
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<CreateAppointment>(scopeQualifier, qualifier, CreateAppointment::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // GetAvailableAppointmentHoursDefinition uses the Definition suffix but plays the same
            // role as the *Factory objects; only its Function2 type matters to this block.
            val definition: Function2<Scope, DefinitionParameters, GetAvailableAppointmentHours> = GetAvailableAppointmentHoursDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetAvailableAppointmentHours>(scopeQualifier, qualifier, GetAvailableAppointmentHours::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // PutAppointmentReview and PutAppointmentEdit, further down, are separate classes, so
            // a review and an edit resolve to different factories.
            val definition: Function2<Scope, DefinitionParameters, PutAppointmentReview> = PutAppointmentReviewDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<PutAppointmentReview>(scopeQualifier, qualifier, PutAppointmentReview::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // ObtainAppointments is a separate key from ObtainCenters and ObtainCenter above,
            // despite the shared prefix.
            val definition: Function2<Scope, DefinitionParameters, ObtainAppointments> = ObtainAppointmentsDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<ObtainAppointments>(scopeQualifier, qualifier, ObtainAppointments::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // GetAvailableServicesDefinition is stored, not called. An exception it throws appears
            // at the first get of GetAvailableServices.
            val definition: Function2<Scope, DefinitionParameters, GetAvailableServices> = GetAvailableServicesDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetAvailableServices>(scopeQualifier, qualifier, GetAvailableServices::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // PutAppointmentEdit gets a new instance per request, like every other entry in this
            // object.
            val definition: Function2<Scope, DefinitionParameters, PutAppointmentEdit> = PutAppointmentEditDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<PutAppointmentEdit>(scopeQualifier, qualifier, PutAppointmentEdit::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // DeleteAppointment is unqualified, so the module can hold only one DeleteAppointment
            // definition while override stays off.
            val definition: Function2<Scope, DefinitionParameters, DeleteAppointment> = DeleteAppointmentDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<DeleteAppointment>(scopeQualifier, qualifier, DeleteAppointment::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // SetBlinkCheck and GetBlinkChecks, the last block, mirror the visual-check pair: two
            // independent factories with no link declared here.
            val definition: Function2<Scope, DefinitionParameters, SetBlinkCheck> = SetBlinkCheckDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<SetBlinkCheck>(scopeQualifier, qualifier, SetBlinkCheck::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
        run {
            val scopeQualifier = null
            val qualifier: Qualifier? = scopeQualifier
            // This is the last of the 47 declarations. A new use case needs a block like this one
            // with its own class and function, a unique class key, and override left off so that
            // duplicates are caught.
            val definition: Function2<Scope, DefinitionParameters, GetBlinkChecks> = GetBlinkChecksDefinition
            val factory = DefinitionFactory
            val kind: Kind = Factory
            val definition1 = BeanDefinition<GetBlinkChecks>(scopeQualifier, qualifier, GetBlinkChecks::class)
            definition1.definition = definition
            definition1.kind = kind
            val module1 = module
            module1.declareDefinition(definition1, Options(override = false))
        }
    }
}
