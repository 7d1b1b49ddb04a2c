# Stand-in (not the box's module) for FlyLoader.pm, which "perl -MFlyLoader" loads so that the box's
# SF:: modules are at hand: it loads the stand-ins of the modules whose functions the web
# application calls (through SF::UI::PJB::handleRequest, or directly).
package FlyLoader;
use strict;
use warnings;
use SF::UI::PJB;
use SF::System;
use SF::RNA::Vulnerabilities;
use SF::Files::FilePolicy;
use SF::SystemPolicy;
use SF::SSL::KEK;
use SF::UMPD::Transaction;
use SF::UMPD::Policy;
use SF::Global;
use SF::NGFW::AppID;
use SF::UI::PJB::ObjectManager::SimpleObject;
use SF::UI::PJB::Sensors::Interfaces;
use SF::NetworkConf::NetworkSettings;
use SF::Cloud::FDMCloudSettings;
use SF::Cloud::Support;
use SF::LicenseCaps;
use SF::Permission;
use SF::EventHandler;
use SF::CLI::troubleshoot;
use SF::Alerts::AlertConfig;
use SF::OnboxManualUpdateUtils;
use SF::Updates;
use SF::Update;
use SF::GeoLocation;
use SF::IPReputation::IPListEOSupport;
use SF::IPReputation::IPRepSupport;
use SF::IPReputation::IPRepSync;
use SF::CLI::converged_cli_util;
use SF::LDAP;
use SF::OnBox;
use SF::Transaction::Health;
use SF::IdentityRealm::IdentityRealm;
use SF::QueryEngine::Actions;
use SF::TimeService;
use SF::AMPProxy;

1;
